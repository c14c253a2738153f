/*
 * Serializable chapter record; only the start offset is required-free with a zero default.
 */
package com.belverio.tv.plex

import kotlinx.serialization.Serializable

@Serializable
data class PlexChapter(
    val index: Int? = null,
    val startTimeOffset: Long = 0L,
    val tag: String? = null,
)
