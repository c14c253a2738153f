/*
 * Wraps a DecisionContainer, serialized under the key MediaContainer.
 */
package com.belverio.tv.plex

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DecisionResponse(
    @SerialName("MediaContainer") val container: DecisionContainer,
)
