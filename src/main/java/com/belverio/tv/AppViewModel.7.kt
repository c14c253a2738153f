package com.belverio.tv

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.belverio.tv.assets.CatalogEntry
import com.belverio.tv.media.Item
import com.belverio.tv.media.ItemType
import com.belverio.tv.media.Library
import com.belverio.tv.media.MediaSource
import com.belverio.tv.menu.MenuMatcher
import java.util.concurrent.CancellationException

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private var source: MediaSource? = null

    /**
     * Finds the show that a catalog entry's manifest refers to. Title and search hits are
     * only taken when confirmed against the manifest media; otherwise the episodes of each
     * library are matched against the manifest paths. Lookup failures other than
     * cancellation are treated as no result.
     */
    suspend fun findShowForManifest(
        entry: CatalogEntry,
        name: String,
        showLibraries: List<Library>,
        episodesOf: suspend (Library) -> List<Item>,
    ): Item? {
        val source = source ?: return null
        val paths = entry.media.mapNotNull { it.path }
        // Without any manifest path nothing can be confirmed or matched, so return before any
        // lookup.
        if (paths.isEmpty()) return null

        // 1. The exact show, by name, confirmed against the media itself.
        for (showLibrary in showLibraries) {
            // runCatching would also catch coroutine cancellation, which is this same exception
            // type on the JVM, so it is rethrown rather than turned into an empty result.
            val exact = runCatching { source.showsTitled(showLibrary, name) }
                .onFailure { if (it is CancellationException) throw it }
                .getOrDefault(emptyList())
            // The first confirmed show wins, in library order and then result order.
            for (show in exact) {
                if (confirmed(source, paths, show)) return show
            }
        }

        // 2. Any search hit, confirmed the same way.
        for (show in runCatching { source.search(name) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrDefault(emptyList())
            .filter { it.type == ItemType.SHOW }) {
            if (confirmed(source, paths, show)) return show
        }

        // 3. Walk the episodes and match each against the manifest media.
        for (showLibrary in showLibraries) {
            // Only the first matching episode per library counts; if it lacks a showId, that
            // library is skipped.
            val episode = episodesOf(showLibrary).firstOrNull { episode ->
                episode.files.any { file ->
                    file.path != null && paths.any { manifestPath ->
                        MenuMatcher.matches(manifestPath, file.path)
                    }
                }
            } ?: continue
            val showId = episode.showId ?: continue
            // A failed lookup counts as no show and moves to the next library.
            val show = runCatching { source.item(showId) }
                .onFailure { if (it is CancellationException) throw it }
                .getOrNull()
            if (show != null) return show
        }
        return null
    }

}
