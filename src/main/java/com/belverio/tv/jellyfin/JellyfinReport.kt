package com.belverio.tv.jellyfin

/** Reporting queue entry; [state] is matched against "paused" and "stopped". */
internal data class JellyfinReport(val state: String, val positionMs: Long)
