/*
 * Fetches continue-watching items, turns each into a tile through the model, stores them in the
 * shared holder, then republishes menus with the current recently-added tiles.
 */
package com.belverio.tv

import com.belverio.tv.assets.CatalogEntry
import com.belverio.tv.media.MediaSource
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

internal suspend fun loadContinueWatching(
    model: AppViewModel,
    source: MediaSource,
    menus: List<CatalogEntry>,
    continueWatching: Ref.ObjectRef<List<Tile>>,
    recentlyAdded: Ref.ObjectRef<List<Tile>>,
    found: HashMap<String, Tile>,
) {
    val continueItems =
        runCatching { source.continueWatching() }
            .getOrElse {
                // Cancellation is rethrown so the coroutine still stops; any other failure gives
                // an empty row.
                if (it is CancellationException) throw it
                emptyList()
            }
    continueWatching.element = continueItems.map { model.tile(it) }
    publishMenus(menus, continueWatching, recentlyAdded, model, found) // partial update
}
