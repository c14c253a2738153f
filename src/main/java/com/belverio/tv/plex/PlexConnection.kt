package com.belverio.tv.plex

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One advertised address of a Plex server. */
@Serializable
data class PlexConnection(
    val uri: String,
    val protocol: String = "",
    val local: Boolean = false,
    val relay: Boolean = false,
    @SerialName("IPv6") val ipv6: Boolean = false,
)
