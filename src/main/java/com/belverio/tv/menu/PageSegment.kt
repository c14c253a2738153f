package com.belverio.tv.menu

/**
 * One clip of a playback's timeline: its media id, its time span, and
 * the angle and video track it plays with.
 */
data class PageSegment(
    val mediaId: String,
    val start: Double,
    val end: Double?,
    val angle: Int? = null,
    val videoTrack: Int? = null,
)
