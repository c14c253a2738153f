/*
 * A key function that ignores its argument and always returns null.
 */
package com.belverio.tv.ui

object TileRowNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
