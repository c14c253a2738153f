package com.belverio.tv.menu

import kotlinx.serialization.Serializable

/** Resume position within a media. */
@Serializable
data class LastStop(val media: String, val position: Double)
