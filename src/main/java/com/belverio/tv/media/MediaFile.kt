package com.belverio.tv.media

/** A concrete, selectable stream of an [Item]. */
data class MediaFile(
    val ref: String,
    val path: String?,
    val videoCodec: String? = null,
    val container: String? = null,
)
