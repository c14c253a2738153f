package com.belverio.tv.player

import androidx.media3.exoplayer.ExoPlayer

class PlayerHandle internal constructor(
    val player: ExoPlayer,
    private val segments: List<Clip> = emptyList(),
) {
    /** Each item's start within the whole; a single file is one item starting at 0. */
    private val offsets: List<Double>
        get() = if (segments.isEmpty()) listOf(0.0) else segmentOffsets(segments, player.currentTimeline)

    /** Seconds counted from the item's real start (segment offsets included). */
    fun positionSeconds(): Double =
        (offsets.getOrNull(player.currentMediaItemIndex) ?: 0.0)
            .let { it + player.currentPosition / 1000.0 }

    /** Seeks to [seconds] from the item's real start, picking the segment that contains it. */
    fun seekTo(seconds: Double) {
        // With offsets [0, 600], 750 seconds seeks item 1 at 150000 ms.
        val starts = offsets
        val index = starts.indexOfLast { it <= seconds }.coerceAtLeast(0)
        player.seekTo(index, ((seconds - starts[index]) * 1000.0).toLong())
    }
}
