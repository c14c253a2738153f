package com.belverio.tv.jellyfin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A page of items with the total count, when the server sends it. */
@Serializable
data class JfItems(
    @SerialName("Items") val items: List<JfItem> = emptyList(),
    @SerialName("TotalRecordCount") val total: Int? = null,
)
