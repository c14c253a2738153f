package com.belverio.tv.ui

import androidx.compose.ui.focus.FocusRequester

/** Requests focus for the first field unless a search is running. */
internal suspend fun findJellyfinFocusEffect(searching: Boolean, first: FocusRequester) {
    // While searching nothing is focused, and focus request errors are swallowed.
    if (!searching) runCatching { first.requestFocus() }
}
