package com.belverio.tv.store

import kotlinx.serialization.Serializable

// A resume position plus the audio/subtitle track the user was last on.
@Serializable
data class Stop(
    val position: Double,
    val audio: Int? = null,
    val subtitle: Int? = null,
    val atMs: Long,
    val touchedAtMs: Long = atMs,
)
