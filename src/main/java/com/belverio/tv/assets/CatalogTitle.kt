package com.belverio.tv.assets

import kotlinx.serialization.Serializable

/**
 * A library title to look up. Only `name` is required; `year`, `season` and
 * `volume` are optional and left out when null.
 */
@Serializable
data class CatalogTitle(
    val name: String,
    val year: Int? = null,
    val season: Int? = null,
    val volume: Int? = null,
)
