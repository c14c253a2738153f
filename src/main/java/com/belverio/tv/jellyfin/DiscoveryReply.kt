package com.belverio.tv.jellyfin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A Jellyfin discovery reply as it comes over the wire.
 *
 * Every field defaults to an empty string, so a reply missing a key still parses.
 */
@Serializable
internal data class DiscoveryReply(
    @SerialName("Address") val address: String = "",
    @SerialName("Id") val id: String = "",
    @SerialName("Name") val name: String = "",
)
