package com.belverio.tv

import com.belverio.tv.media.Item

/** One show with its seasons, the selected season, its episodes and its manifests. */
data class ShowState(
    val show: Item,
    val seasons: List<Item>,
    val season: Item?,
    val episodes: List<Item>,
    val manifests: List<Tile.Manifest>,
)
