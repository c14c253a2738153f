package com.belverio.tv.ui

import androidx.compose.ui.focus.FocusRequester

/**
 * Requests focus directly, so any exception from the request reaches the caller.
 */
suspend fun requestPickServerFocus(focus: FocusRequester) {
    focus.requestFocus()
}
