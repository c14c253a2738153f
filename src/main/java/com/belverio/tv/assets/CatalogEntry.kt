/*
 * Holds one catalog entry's identity, location, validity flag with error messages, and optional
 * title, source, media and item details.
 */
package com.belverio.tv.assets

import kotlinx.serialization.Serializable

/**
 * When decoding, id, root, path, url and valid are required, while fields with defaults may be
 * absent and become empty, null or false.
 */
@Serializable
data class CatalogEntry(
    val id: String,
    val root: Int,
    val path: String,
    val url: String,
    val valid: Boolean,
    val errors: List<String> = emptyList(),
    val title: CatalogTitle? = null,
    val source: CatalogSource? = null,
    val hasMenus: Boolean = false,
    val media: List<CatalogMedia> = emptyList(),
    val items: List<CatalogItem> = emptyList()
)
