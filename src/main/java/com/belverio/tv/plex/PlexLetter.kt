/*
 * Serializable key and title pair whose size defaults to zero when absent.
 */
package com.belverio.tv.plex

import kotlinx.serialization.Serializable

@Serializable
data class PlexLetter(val key: String, val title: String, val size: Int = 0)
