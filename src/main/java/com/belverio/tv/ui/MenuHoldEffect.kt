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
