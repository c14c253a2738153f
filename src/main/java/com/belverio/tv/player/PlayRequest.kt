package com.belverio.tv.player

/**
 * Everything needed to start native playback. [reporter] receives playback-state reports.
 * [transcode] produces a new request for a given start position in seconds.
 */
data class PlayRequest(
    val url: String,
    val headers: Map<String, String>,
    val startSeconds: Double,
    val title: String,
    val reporter: PlaybackReporter? = null,
    val audioTrack: Int? = null,
    val subtitleTrack: Int? = null,
    val videoTrack: Int? = null,
    // Segments played in sequence (see Clip). Empty = single file.
    val segments: List<Clip> = emptyList(),
    // Whether this request was already produced by a transcode.
    val transcoded: Boolean = false,
    val transcode: (suspend (Double) -> PlayRequest)? = null,
)
