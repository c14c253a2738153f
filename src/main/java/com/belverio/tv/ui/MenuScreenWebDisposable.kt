/*
 * Cleans up a menu screen's Compose effect: it unregisters the lifecycle observer, then destroys
 * the MenuWebView held in a shared reference.
 */
package com.belverio.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import com.belverio.tv.menu.MenuWebView

import kotlin.jvm.internal.Ref

class MenuScreenWebDisposable(private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val web: Ref.ObjectRef<MenuWebView?>) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        // The observer is removed before this check, so if the reference was never set, dispose
        // throws but leaves no observer attached.
        val view = web.element
            ?: throw UninitializedPropertyAccessException("lateinit property web has not been initialized")
        view.destroy()
    }
}
