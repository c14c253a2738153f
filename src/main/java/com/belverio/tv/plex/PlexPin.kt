/*
 * Holds a decoded PIN whose authToken and expiresIn stay null when absent.
 */
package com.belverio.tv.plex

import kotlinx.serialization.Serializable

@Serializable
data class PlexPin(
    val id: Long,
    val code: String,
    val authToken: String? = null,
    val expiresIn: Int? = null
)
