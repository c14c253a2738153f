package com.belverio.tv.assets

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * A catalog angle: a required JSON reference and an optional path.
 */
@Serializable
data class CatalogAngle(
    val ref: JsonElement,
    val path: String? = null,
)
