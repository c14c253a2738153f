/*
 * Detaches a lifecycle observer when the owning Compose effect is disposed; it releases nothing
 * else.
 */
package com.belverio.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class PlayScreenLifecycleDisposable(private val lifecycle: Lifecycle, private val observer: LifecycleEventObserver) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
