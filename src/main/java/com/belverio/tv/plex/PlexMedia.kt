package com.belverio.tv.plex

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One version of an item, with its parts (files). */
@Serializable
data class PlexMedia(
    @SerialName("Part") val parts: List<PlexPart> = emptyList(),
    val videoCodec: String? = null,
    val container: String? = null,
)
