/*
 * Loads recently-added items the same way: fetch, map to tiles, store in the shared holder,
 * republish menus. The later of the two loaders publishes both rows.
 */
package com.belverio.tv

import com.belverio.tv.assets.CatalogEntry
import com.belverio.tv.media.MediaSource
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

internal suspend fun loadRecentlyAdded(
    model: AppViewModel,
    source: MediaSource,
    menus: List<CatalogEntry>,
    continueWatching: Ref.ObjectRef<List<Tile>>,
    recentlyAdded: Ref.ObjectRef<List<Tile>>,
    found: HashMap<String, Tile>,
) {
    val recentlyAddedItems =
        runCatching { source.recentlyAdded() }
            .getOrElse {
                if (it is CancellationException) throw it
                // A failed fetch empties this row instead of aborting the menu update.
                emptyList()
            }
    recentlyAdded.element = recentlyAddedItems.map { model.tile(it) }
    publishMenus(menus, continueWatching, recentlyAdded, model, found)
}
