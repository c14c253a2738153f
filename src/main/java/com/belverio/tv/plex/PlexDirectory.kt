package com.belverio.tv.plex

import kotlinx.serialization.Serializable

/** A library section: its key, title and type ("movie", "show", ...). */
@Serializable
data class PlexDirectory(
    val key: String,
    val title: String = "",
    val type: String = "",
)
