package com.belverio.tv.ui

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Address-field key handler: ➡ or ⬇ pressed while the cursor sits collapsed at the end of
 * the text moves focus to the right, out of the field.
 */
internal class FindJellyfinAddressKeyHandler(
    private val focusManager: FocusManager,
    private val address: MutableState<TextFieldValue>,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val e = keyEvent.nativeKeyEvent
        // True only when the caret sits after the last character with nothing selected.
        val atEnd = address.value.selection.collapsed && address.value.selection.end == address.value.text.length
        return if (e.action == NativeKeyEvent.ACTION_DOWN && atEnd &&
            (e.keyCode == NativeKeyEvent.KEYCODE_DPAD_RIGHT || e.keyCode == NativeKeyEvent.KEYCODE_DPAD_DOWN)
        ) {
            // Down also moves focus right, not down. The move's result is reported as whether the
            // key was handled.
            focusManager.moveFocus(FocusDirection.Right)
        } else {
            false
        }
    }
}
