package com.belverio.tv

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Waits for this tile's entry in the [BrowseTab.Menus] rows of [AppViewModel.rows] to appear and,
 * if it is a [Tile.Manifest], to stop being pending, then returns that entry.
 */
internal suspend fun readyTile(model: AppViewModel, tile: Tile): Tile? =
    model
        .rows
        .map { byTab ->
            byTab[BrowseTab.Menus.id].orEmpty().flatMap { it.tiles }.firstOrNull { it.key == tile.key }
        }.first { it != null && (it !is Tile.Manifest || !it.pending) }
