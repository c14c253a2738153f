/*
 * Pairs a title with the tiles, media or manifest cards, shown as one row.
 */
package com.belverio.tv

data class TileRow(val title: String, val tiles: List<Tile>)
