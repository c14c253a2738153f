package com.belverio.tv.plex

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A Plex server answer, whose content sits under the "MediaContainer" key. */
@Serializable
data class MediaContainerResponse(
    @SerialName("MediaContainer") val container: MediaContainer,
)
