/*
 * A serializable catalog media entry where only id is required, because every other field has a
 * default.
 */
package com.belverio.tv.assets

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * ref holds any JSON value without decoding it into a fixed type.
 */
@Serializable
data class CatalogMedia(
    val id: String,
    val kind: String? = null,
    val label: String? = null,
    val ref: JsonElement? = null,
    val path: String? = null,
    val segments: List<String> = emptyList(),
    val angles: List<CatalogAngle> = emptyList(),
)
