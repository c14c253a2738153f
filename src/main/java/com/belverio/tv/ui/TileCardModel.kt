package com.belverio.tv.ui

/**
 * Row model of a tile card; thumb is nullable, so callers must handle its absence.
 */
internal data class TileCardModel(val title: String, val subtitle: String, val thumb: String?, val hasMenu: Boolean)
