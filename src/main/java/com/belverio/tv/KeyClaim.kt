package com.belverio.tv

import android.view.KeyEvent

/** Holds an optional handler that may claim hardware key events. */
object KeyClaim {
    /**
     * One shared slot: assigning replaces any earlier handler, and null clears it.
     */
    var handler: ((KeyEvent) -> Boolean)? = null
}
