/*
 * A serializable holder for one optional kind, which is null when the input omits it.
 */
package com.belverio.tv.assets

import kotlinx.serialization.Serializable

@Serializable
data class CatalogSource(val kind: String? = null)
