package com.belverio.tv.jellyfin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** `/System/Info/Public`: the server's id and name. */
@Serializable
data class JfPublicInfo(
    @SerialName("Id") val id: String = "",
    @SerialName("ServerName") val serverName: String = "",
)
