/*
 * Moves focus to the given requester, letting any requestFocus exception propagate.
 */
package com.belverio.tv.ui

import androidx.compose.ui.focus.FocusRequester

internal suspend fun failedScreenFocusEffect(focus: FocusRequester) {
    focus.requestFocus()
}
