/*
 * Wraps the required "MediaContainer" object, so decoding fails when that key is absent because it
 * has no default.
 */
package com.belverio.tv.plex

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LettersResponse(
    @SerialName("MediaContainer") val container: LettersContainer
)
