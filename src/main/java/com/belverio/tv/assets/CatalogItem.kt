/*
 * Serializable catalog item with four required strings; show may be absent and then defaults to
 * null.
 */
package com.belverio.tv.assets

import kotlinx.serialization.Serializable

@Serializable
data class CatalogItem(val media:String, val server:String, val id:String, val type:String, val show:String? = null)
