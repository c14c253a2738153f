package com.belverio.tv.ui

import androidx.compose.ui.focus.FocusRequester

/**
 * Asks the menu's FocusRequester for focus and discards any exception thrown by runCatching.
 */
suspend fun requestMenuFocus(focus: FocusRequester) {
    runCatching { focus.requestFocus() }
}
