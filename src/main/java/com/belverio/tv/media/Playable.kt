package com.belverio.tv.media

/** A media item paired with the file to play for it. */
data class Playable(val item: Item, val file: MediaFile)
