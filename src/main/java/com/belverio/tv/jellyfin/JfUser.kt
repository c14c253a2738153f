package com.belverio.tv.jellyfin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The signed-in user. */
@Serializable
data class JfUser(
    @SerialName("Id") val id: String,
    @SerialName("Name") val name: String = "",
)
