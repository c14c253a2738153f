package com.belverio.tv

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belverio.tv.media.Item
import com.belverio.tv.media.ItemType
import com.belverio.tv.media.Library
import com.belverio.tv.menu.MenuIndex
import com.belverio.tv.plex.HttpStatusException
import com.belverio.tv.store.Settings
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(app: Application) : AndroidViewModel(app) {

    private lateinit var settings: Settings
    private lateinit var _screen: MutableStateFlow<Screen>

    /** How we got where we are. */
    private val stack = ArrayDeque<Screen>()

    private val _tabs = MutableStateFlow<List<BrowseTab>>(emptyList())
    private val _rows = MutableStateFlow<Map<String, List<TileRow>>>(emptyMap())
    val rows: StateFlow<Map<String, List<TileRow>>> = _rows
    private val _letters = MutableStateFlow<Map<String, LetterState>>(emptyMap())
    val letters: StateFlow<Map<String, LetterState>> = _letters
    private lateinit var menuIndex: MenuIndex
    private lateinit var libraries: List<Library>

    fun loadBrowse(): Job = viewModelScope.launch {
        val src = source ?: run {
            start()
            return@launch
        }
        _screen.value = Screen.Busy("Loading your libraries…")

        try {
            libraries = src.libraries()
        } catch (t: Throwable) {
            // Catching Throwable would also swallow coroutine cancellation, so it is rethrown and
            // the job stops.
            if (t is CancellationException) throw t
            // A 401 means the stored credentials were rejected; both server logins are cleared
            // before start() runs again.
            if (t is HttpStatusException && t.code == 401) {
                settings.jellyfin = null
                settings.plexToken = null
                start()
                return@launch
            }
            _screen.value = Screen.Failed(
                "Couldn't load your libraries from ${src.name}: ${t.message}"
            )
            return@launch
        }

        _tabs.value = buildList {
            add(BrowseTab.Menus)
            addAll(libraries.map { BrowseTab.Libraries(it) })
            add(BrowseTab.Search)
        }

        // Browse becomes the root, so back history from before the load is dropped.
        stack.clear()
        _screen.value = Screen.Browse

        loadMenuServer()
        loadMenusTab()
    }

    /** A media tile, with the menu index's catalogue entry for a movie that has one. */
    private fun tile(item: Item): Tile.Media {
        val overlay = if (item.type == ItemType.MOVIE) {
            // Uses the first file whose path has a manifest.
            item.files.firstNotNullOfOrNull { it.path?.let { p -> menuIndex.manifestFor(p) } }
        } else null
        return Tile.Media(item, overlay)
    }

    /** A library tab's shelves and letter strip, loaded once per library. */
    fun loadTab(tab: BrowseTab): Job = viewModelScope.launch {
        val src = source ?: return@launch
        // Any entry for the id, even an empty list, means the library is loaded or loading, so it
        // is never fetched twice.
        if (tab !is BrowseTab.Libraries || _rows.value.containsKey(tab.id)) return@launch

        // Mark the library as loading so a second call doesn't start again.
        _rows.update { it + (tab.id to emptyList()) }

        val watching = try {
            src.continueWatching(tab.library)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            // A failed shelf just comes out empty; the tab still loads.
            emptyList()
        }
        val continueRow = TileRow("Continue Watching", watching.map(::tile))

        val recent = try {
            src.recentlyAdded(tab.library)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            emptyList()
        }
        val recentRow = TileRow("Recently Added", recent.map(::tile))

        // Empty shelves are dropped. The key stays set even with no shelves, so the tab is not
        // retried.
        val shelves = listOf(continueRow, recentRow).filter { it.tiles.isNotEmpty() }
        _rows.update { it + (tab.id to shelves) }

        val strip = try {
            src.letters(tab.library)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            emptyList()
        }
        _letters.update { it + (tab.id to LetterState(strip)) }

        // Opens on the first letter; an empty strip selects nothing.
        strip.firstOrNull()?.let { selectLetter(tab, it) }
    }
}
