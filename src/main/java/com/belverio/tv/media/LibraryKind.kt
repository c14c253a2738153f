package com.belverio.tv.media

/** What a library holds: movies or shows. */
enum class LibraryKind { MOVIES, SHOWS }
