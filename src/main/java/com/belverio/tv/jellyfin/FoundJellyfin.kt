package com.belverio.tv.jellyfin

/**
 * A Jellyfin server that was found, with its name, URL and id.
 */
data class FoundJellyfin(
    val name: String,
    val url: String,
    val id: String,
)
