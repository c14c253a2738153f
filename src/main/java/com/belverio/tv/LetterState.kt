package com.belverio.tv

import com.belverio.tv.media.Letter

/** The letters on offer, the one picked and the tiles shown. */
data class LetterState(
    val letters: List<Letter> = emptyList(),
    val selected: Letter? = null,
    val tiles: List<Tile> = emptyList(),
)
