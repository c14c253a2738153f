package com.belverio.tv.media

/** A page of items plus an optional total count. */
data class Page(val items: List<Item>, val total: Int?)
