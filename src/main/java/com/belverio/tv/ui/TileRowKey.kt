/*
 * Maps a list index to the key computed for the tile at that index.
 */
package com.belverio.tv.ui

import com.belverio.tv.Tile

class TileRowKey(
    private val key: (Tile) -> Any?,
    private val items: List<Tile>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
