package com.belverio.tv

import com.belverio.tv.media.Library

/** A side-rail destination of the browser: search, the menus, or one library. */
sealed interface BrowseTab {
    val id: String
    val title: String
    data object Search : BrowseTab { override val id = "search"; override val title = "Search" }
    data object Menus : BrowseTab { override val id = "menus"; override val title = "Menus" }
    data class Libraries(val library: Library) : BrowseTab {
        /**
         * The "lib:" prefix keeps library ids apart from "search" and "menus".
         */
        override val id get() = "lib:${library.id}"
        override val title get() = library.title
    }
}
