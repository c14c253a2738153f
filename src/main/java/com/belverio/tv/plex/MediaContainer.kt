package com.belverio.tv.plex

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** What a Plex server answers: sections, items or hubs, with paging and identity details. */
@Serializable
data class MediaContainer(
    @SerialName("Directory") val directories: List<PlexDirectory> = emptyList(),
    @SerialName("Metadata") val metadata: List<PlexItem> = emptyList(),
    @SerialName("Hub") val hubs: List<PlexHub> = emptyList(),
    val totalSize: Int? = null,
    val machineIdentifier: String? = null,
)
