package com.belverio.tv.player

/**
 * Declared fun interface so a lambda can serve as reporter.
 */
fun interface PlaybackReporter {
    /** Times in ms. */
    fun report(state: String, positionMs: Long, durationMs: Long)
}
