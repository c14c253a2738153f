package com.belverio.tv

import com.belverio.tv.assets.CatalogEntry
import com.belverio.tv.media.Item
import com.belverio.tv.media.Library
import com.belverio.tv.media.MediaSource
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal class ManifestShowLookup(
    /** Limits how many lookups run at once. */
    private val gate: Semaphore,
    private val onFound: (String, Tile) -> Unit,
    private val entry: CatalogEntry,
    private val model: AppViewModel,
    private val showLibraries: List<Library>,
    /** Recent-episode cache handed to the episode lookup. */
    private val recent: HashMap<String, List<Item>>,
    private val source: MediaSource,
) {
    suspend fun lookup() {
        // Only the show search holds a permit; onFound runs after it is released.
        val item = gate.withPermit {
            // Without a title name the permit is released at once and item stays null; exceptions
            // from the search propagate.
            entry.title?.name?.let { name ->
                model.findShowForManifest(entry, name, showLibraries) { recentEpisodes(recent, source, it) }
            }
        }
        // Emitted even when no show was found.
        onFound(entry.id, Tile.Manifest(entry, item))
    }
}
