package com.belverio.tv.store

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** One kept session — the payload plus when it was kept, in epoch milliseconds. */
@Serializable
data class KeptSession(val version: String, val session: JsonObject, val atMs: Long)
