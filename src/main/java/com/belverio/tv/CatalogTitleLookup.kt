package com.belverio.tv

import com.belverio.tv.assets.CatalogEntry
import com.belverio.tv.media.MediaSource
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal class CatalogTitleLookup(
    /** Limits how many lookups run at once. */
    private val gate: Semaphore,
    /**
     * Entries still waiting for a tile: whichever lookup finds an entry first claims it by `remove`;
     * later lookups for the same entry are dropped.
     */
    private val remaining: MutableMap<String, CatalogEntry>,
    private val entry: CatalogEntry,
    private val onFound: (String, Tile) -> Unit,
    /** Movie handle for [MediaSource.item]; when null, [show] is looked up instead. */
    private val film: String?,
    private val source: MediaSource,
    private val show: String?,
) {
    suspend fun lookup() {
        val item = gate.withPermit {
            try {
                // A film handle wins when both are set; with neither, show!! throws and the catch
                // below turns that into null.
                source.item(film ?: show!!)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                null
            }
        }
        // A failed lookup leaves the entry in remaining, so another lookup can still claim it.
        if (item == null) return
        // Lost the race: drop silently.
        if (remaining.remove(entry.id) == null) return
        onFound(entry.id, if (film != null) Tile.Media(item, entry, "manifest:${entry.id}") else Tile.Manifest(entry, item))
    }
}
