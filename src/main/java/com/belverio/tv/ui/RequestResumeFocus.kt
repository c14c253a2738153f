package com.belverio.tv.ui

import androidx.compose.ui.focus.FocusRequester

/**
 * Requests focus for resume and discards any exception thrown by runCatching.
 */
suspend fun requestResumeFocus(focus: FocusRequester) {
    runCatching { focus.requestFocus() }
}
