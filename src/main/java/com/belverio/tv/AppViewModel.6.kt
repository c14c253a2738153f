package com.belverio.tv

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.belverio.tv.assets.CatalogEntry
import com.belverio.tv.media.Item
import com.belverio.tv.media.Library
import com.belverio.tv.media.LibraryKind
import com.belverio.tv.media.MediaSource
import com.belverio.tv.media.Page
import com.belverio.tv.menu.MenuIndex
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private var libraries: List<Library> = emptyList()
    private var source: MediaSource? = null

    /**
     * Fill Discover from the source catalog: match menu entries against the
     * connected server's items, then sweep the movie and show libraries by
     * manifest id, reporting each title found once through [onFound].
     */
    private suspend fun findCatalogTitles(
        menus: List<CatalogEntry>,
        onFound: (menuId: String, tile: Tile) -> Unit,
    ) {
        coroutineScope {
            // Without a source nothing is looked up and onFound is never called.
            val src = getSource() ?: return@coroutineScope
            val remaining = menus.associateBy { it.id }.toMutableMap()
            // Server ids are compared case-insensitively; with no connected server the fast path
            // is skipped and only the library sweeps run.
            val server = currentServerId()?.lowercase()
            if (server != null) {
                // Fast path: look up each menu's own movie or episode reference on
                // the connected server, at most 8 lookups at a time.
                val gate = Semaphore(8)
                menus.mapNotNull { menu ->
                    val eps = menu.items.filter { it.server.lowercase() == server }
                    val movieId = eps.firstOrNull { it.type == "movie" }?.id
                    val episodeShow = eps.firstOrNull { it.type == "episode" && it.show != null }?.show
                    // Menus with no movie or episode reference on this server launch no lookup.
                    if (movieId == null && episodeShow == null) null
                    else launch {
                        gate.withPermit {
                            findItemTitle(remaining, menu, onFound, movieId, src, episodeShow)
                        }
                    }
                }.joinAll()
            }

            // The sweeps start only after every fast lookup has joined.
            val index = MenuIndex(menus)
            for (library in libraries.filter { it.kind == LibraryKind.MOVIES }) {
                var start = 0
                // Paging of a library stops as soon as every menu has been found.
                while (remaining.isNotEmpty()) {
                    val page: Page = try {
                        src.moviesPage(library, start, 300)
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so the scope still cancels; any other failure
                        // ends this library's sweep and keeps earlier finds.
                        throw e
                    } catch (e: Throwable) {
                        null
                    } ?: break
                    for (item in page.items) {
                        val resources = item.files.mapNotNull { it.path }
                        for (menu in resources.flatMap(index::manifestsFor).distinct()) {
                            // remove returns non-null only the first time, so each menu is
                            // reported once even when several items or libraries match it.
                            if (remaining.remove(menu.id) != null) onFound(menu.id, Tile.Media(item, menu, "manifest:${menu.id}"))
                        }
                    }
                    start += page.items.size
                    // With total 650, pages of 300, 300 and 50 end at start 650; with no total,
                    // only an empty page stops.
                    if (page.items.isEmpty() || start >= (page.total ?: Int.MAX_VALUE)) break
                }
            }
            // Recent episodes per show library, fetched once and cached; a failed
            // fetch counts as no episodes.
            val showLibraries = libraries.filter { it.kind == LibraryKind.SHOWS }
            val episodeCache = HashMap<String, List<Item>>()
            // Each show library is fetched at most once per call, however many menus ask for it.
            suspend fun episodesOf(library: Library): List<Item> = episodeCache[library.id] ?: run {
                val fetched: List<Item> = try {
                    src.recentEpisodes(library, 100)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    emptyList()
                }
                episodeCache[library.id] = fetched
                fetched
            }
            // The remaining menus are looked up in the show libraries, at most 4 at a time.
            val fallbackGate = Semaphore(4)
            remaining.values.map { menu ->
                launch {
                    fallbackGate.withPermit {
                        findShowTitle(menu, showLibraries, onFound) { library -> episodesOf(library) }
                    }
                }
            }.joinAll()
        }
    }
}
