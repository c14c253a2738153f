/*
 * Moves focus to the requester; any requestFocus exception reaches the caller.
 */
package com.belverio.tv.ui

import androidx.compose.ui.focus.FocusRequester

internal suspend fun chooseSourceFocusEffect(focus: FocusRequester) {
    focus.requestFocus()
}
