package com.belverio.tv.menu

import com.belverio.tv.player.CueWatch
import com.belverio.tv.player.HoldWatch
import kotlinx.serialization.json.JsonObject

/** What the menu page tells the native layer to do. */
sealed interface PageMessage {
    /** The page is ready. */
    data object Ready : PageMessage

    /** Start playback at [start] seconds. */
    data class Play(
        val mediaId: String,
        val start: Double,
        val label: String,
        /** Track to select; null keeps the default. */
        val audio: Int? = null,
        val subtitle: Int? = null,
        /** Angle to select; null keeps the default. */
        val angle: Int? = null,
        /** Video track to select; null keeps the default. */
        val videoTrack: Int? = null,
        /** End time; null when playback has no set end. */
        val end: Double? = null,
        /** Cue watches for this playback — see [CueWatch]. */
        val cues: List<CueWatch> = emptyList(),
        /** The clips of this playback; empty when there are none. */
        val segments: List<PageSegment> = emptyList(),
        /** Hold watches for this playback — see [HoldWatch]. */
        val holds: List<HoldWatch> = emptyList(),
    ) : PageMessage

    /** A hold has ended. */
    data object EndHold : PageMessage

    /** Stop playback. */
    data object Stop : PageMessage

    /** An overlay was shown or hidden. */
    data class Overlay(val showing: Boolean) : PageMessage

    /** Back out of the menu entirely. */
    data object Exit : PageMessage

    /** The session state changed. */
    data class Session(val version: String, val session: JsonObject) : PageMessage

    /** Move playback to [position] seconds. */
    data class Seek(val position: Double) : PageMessage

    /** Something failed. */
    data class Error(val message: String) : PageMessage
}
