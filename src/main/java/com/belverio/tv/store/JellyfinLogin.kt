package com.belverio.tv.store

import kotlinx.serialization.Serializable

/**
 * A stored Jellyfin login.
 */
@Serializable
data class JellyfinLogin(
    val url: String,
    val serverId: String,
    val name: String,
    val userId: String,
    val token: String,
)
