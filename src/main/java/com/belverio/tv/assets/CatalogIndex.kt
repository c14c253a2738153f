/*
 * Serializable catalog index: api and format strings plus a list of manifest entries.
 */
package com.belverio.tv.assets

import kotlinx.serialization.Serializable

@Serializable
data class CatalogIndex(val api:String, val format:String, val manifests:List<CatalogEntry>)
