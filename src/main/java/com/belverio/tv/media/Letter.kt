package com.belverio.tv.media

/** One A–Z jump-bar entry: a [key] and its display [title]. */
data class Letter(val key: String, val title: String)
