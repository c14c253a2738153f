package com.belverio.tv.media

/** A root folder/library the user can browse. */
data class Library(
    val id: String,
    val title: String,
    val kind: LibraryKind,
)
