package com.belverio.tv.store

import kotlinx.serialization.Serializable

/** The Plex server last connected to, kept so it can be asked directly when plex.tv is down. */
@Serializable
data class LastServer(
    val name: String,
    val machineId: String,
    val url: String,
    val token: String,
)
