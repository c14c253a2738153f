package com.belverio.tv

import com.belverio.tv.assets.CatalogEntry
import com.belverio.tv.media.Item

/** One card in a [TileRow]. */
sealed interface Tile {
    /** A media item, optionally with its catalogue entry; keyed by [rowKey] when set. */
    data class Media(val item: Item, val menu: CatalogEntry?, val rowKey: String? = null) : Tile {
        override val key: String get() = rowKey ?: item.id
    }

    /** A catalogue entry shown as a manifest, optionally tied to a show. */
    data class Manifest(val entry: CatalogEntry, val show: Item?, val pending: Boolean = false) :
        Tile {
        /**
         * The prefix keeps manifest keys apart from media keys; entry id "a1" gives "manifest:a1".
         */
        override val key: String get() = "manifest:${entry.id}"
    }

    val key: String
}
