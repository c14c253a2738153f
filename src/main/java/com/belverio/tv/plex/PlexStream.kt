/*
 * Models a Plex stream as a serializable id plus stream type.
 */
package com.belverio.tv.plex

import kotlinx.serialization.Serializable

/**
 * Decoding needs id, but a missing streamType falls back to 0.
 */
@Serializable
data class PlexStream(
    val id: Long,
    val streamType: Int = 0,
)
