package com.belverio.tv.player

/** A cue window or point, as the clock needs to see it: where it lives on the timeline. */
data class CueWatch(val id: String, val at: Double? = null, val from: Double? = null, val to: Double? = null)
