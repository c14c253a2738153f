/*
 * Clears the shared KeyClaim handler when the Compose effect that set it is disposed.
 */
package com.belverio.tv.ui

import androidx.compose.runtime.DisposableEffectResult

import com.belverio.tv.KeyClaim

class MenuScreenKeyClaimDisposable : DisposableEffectResult {
    override fun dispose() {
        KeyClaim.handler = null
    }
}
