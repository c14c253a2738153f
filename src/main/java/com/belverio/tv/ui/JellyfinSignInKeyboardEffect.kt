package com.belverio.tv.ui

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.delay

/** Focuses the user field, then hides the soft keyboard after a short pause. */
internal suspend fun jellyfinSignInKeyboardEffect(keyboard: SoftwareKeyboardController?, userFocus: FocusRequester) {
    runCatching { userFocus.requestFocus() }
    // Hiding waits 150 ms so it runs after the focus change.
    delay(150)
    keyboard?.hide()
}
