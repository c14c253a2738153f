/*
 * Decodes the "Directory" array into letters, and a missing key gives an empty list.
 */
package com.belverio.tv.plex

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LettersContainer(
    @SerialName("Directory") val letters: List<PlexLetter> = emptyList()
)
