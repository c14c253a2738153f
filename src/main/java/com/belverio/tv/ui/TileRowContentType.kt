/*
 * Maps a list index to the content type computed for the tile at that index.
 */
package com.belverio.tv.ui

import com.belverio.tv.Tile

class TileRowContentType(
    private val contentType: (Tile) -> Any?,
    private val items: List<Tile>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
