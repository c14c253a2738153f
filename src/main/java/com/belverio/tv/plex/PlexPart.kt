/*
 * Holds one decoded media part: optional fields default to null, and streams are read from the
 * "Stream" key or left empty.
 */
package com.belverio.tv.plex

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlexPart(
    val id: Long,
    val key: String,
    val file: String? = null,
    val duration: Long? = null,
    val container: String? = null,
    @SerialName("Stream") val streams: List<PlexStream> = emptyList()
)
