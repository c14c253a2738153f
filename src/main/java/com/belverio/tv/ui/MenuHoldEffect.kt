package com.belverio.tv.ui

import androidx.compose.runtime.MutableState
import com.belverio.tv.player.CueClock
import com.belverio.tv.player.PlayerHandle
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

internal suspend fun menuHoldEffect(
    seconds: Double,
    clock: MutableState<CueClock?>,
    holdJob: MutableState<Job?>,
    handle: MutableState<PlayerHandle?>,
) {
    // Fractional milliseconds truncate, so 1.2505 s waits 1250 ms. Zero or negative ends the hold
    // at once.
    delay((seconds * 1000).toLong())
    endHold(clock, holdJob, handle)
}

/**
 * Ends the hold the playhead is pinned behind: its timer stops, and playback goes on past it,
 * unless the output had ended behind the hold, which the clock's release then signals.
 */
internal fun endHold(clock: MutableState<CueClock?>, holdJob: MutableState<Job?>, handle: MutableState<PlayerHandle?>) {
    holdJob.value?.cancel()
    holdJob.value = null
    if (clock.value?.release() == false) handle.value?.player?.play()
}
