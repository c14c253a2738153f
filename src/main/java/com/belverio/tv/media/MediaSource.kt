package com.belverio.tv.media

import com.belverio.tv.player.PlayRequest

/**
 * A media server the UI browses and plays from.
 */
interface MediaSource {
    /** A display name for the server. */
    val name: String

    /** Which backend this is. */
    val kind: String

    /** Top-level roots the UI can browse. */
    suspend fun libraries(): List<Library>

    /** One container's children, rendered as items. */
    suspend fun children(item: Item): List<Item>

    /** Extra items belonging to a movie or show. */
    suspend fun extras(item: Item): List<Item>

    /** Recently added items, optionally library-scoped. */
    suspend fun recentlyAdded(library: Library? = null, size: Int = 30): List<Item>

    /** Title search. */
    suspend fun search(query: String): List<Item>

    /** The A–Z jump-bar letters of a library. */
    suspend fun letters(library: Library): List<Letter>

    /** The items of a library filed under [letter]. */
    suspend fun byLetter(library: Library, letter: Letter): List<Item>

    /** Recent episodes of a library. */
    suspend fun recentEpisodes(library: Library, size: Int): List<Item>

    /** Shows of a library with the given [title]. */
    suspend fun showsTitled(library: Library, title: String): List<Item>

    /** One page of a library's movies; [start] and [size] page it. */
    suspend fun moviesPage(library: Library, start: Int, size: Int): Page

    /** Looks up one item by its id. */
    suspend fun item(id: String): Item?

    /** Every episode of a show. */
    suspend fun allEpisodes(show: Item): List<Item>

    /** The "continue watching" items, optionally library-scoped. */
    suspend fun continueWatching(library: Library? = null): List<Item>

    /** A URL for [image] sized to [width] by [height]. */
    fun imageUrl(image: String, width: Int, height: Int): String

    /** Headers an image fetch needs. */
    fun imageHeaders(): Map<String, String>

    /** Auth values that asset requests to the server carry. */
    val assetServerAuth: Map<String, String>

    /**
     * Build the playback request for one file, honouring audio/subtitle choice
     * and a forced transcode.
     */
    suspend fun playRequest(
        item: Item,
        file: MediaFile,
        startSeconds: Double,
        audio: Int? = null,
        subtitle: Int? = null,
        transcode: Boolean = false,
    ): PlayRequest

    /** The server used for the native menu, or null when the source has none. */
    suspend fun nativeMenuServer(): String? = null
}

/**
 * Pairs each file path of [items] with the [Playable] for that file; files
 * without a path are skipped.
 */
fun filesOf(items: List<Item>): List<Pair<String, Playable>> =
    items.flatMap { item ->
        item.files.mapNotNull { f -> f.path?.let { it to Playable(item, f) } }
    }
