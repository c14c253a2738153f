/*
 * Turns a per-item content-type function into an index lookup over the given items.
 */
package com.belverio.tv.ui

import com.belverio.tv.media.Item

class ShowScreenContentType(
    private val contentType: (Item) -> Any?,
    private val items: List<Item>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
