/*
 * Immutable value holding a required `at` and a nullable `seconds`, compared by value as a data
 * class.
 */
package com.belverio.tv.player

data class HoldWatch(
    val at: Double,
    val seconds: Double?,
)
