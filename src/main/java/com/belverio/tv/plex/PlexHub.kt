/*
 * Serializable hub record whose items come from the JSON key Metadata; any absent field defaults
 * to empty.
 */
package com.belverio.tv.plex

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlexHub(
    val type: String = "",
    val title: String = "",
    @SerialName("Metadata") val metadata: List<PlexItem> = emptyList(),
)
