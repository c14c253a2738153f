// The stand-ins' sample library, read from stubs/data/library.json, and what viewers did with it.
package com.belverio.stubs

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class StubAccount(val id: String = "", val name: String, val machineId: String = "", val user: String = "", val password: String = "")

@Serializable
data class StubData(
    val plex: StubAccount,
    val jellyfin: StubAccount,
    val demo: StubAccount,
    val libraries: List<StubLibrary>,
) {
    /** Every item by id: movies, shows, seasons, episodes and extras, each with its parents. */
    val items: Map<String, StubItem> by lazy {
        buildMap {
            for (library in libraries) for (item in library.items) {
                put(item.id, item.copy(type = typeOf(library), libraryId = library.id))
                item.extras.forEach { put(it.id, it.copy(type = "extra", libraryId = library.id, parentId = item.id)) }
                for (season in item.seasons) {
                    put(season.id, StubItem(season.id, if (season.index == 0) "Specials" else "Season ${season.index}", type = "season",
                        index = season.index, parentId = item.id, libraryId = library.id, addedAt = item.addedAt))
                    season.episodes.forEach {
                        put(it.id, it.copy(type = "episode", parentId = season.id, showId = item.id, seasonIndex = season.index, libraryId = library.id))
                    }
                }
            }
        }
    }

    fun library(id: String?): StubLibrary? = libraries.firstOrNull { it.id == id }
    fun itemsOf(library: StubLibrary): List<StubItem> = library.items.map { items.getValue(it.id) }
    fun children(id: String): List<StubItem> = items.values.filter { it.parentId == id && it.type != "extra" }.sortedBy { it.index ?: 0 }
    fun episodes(showId: String): List<StubItem> =
        items.values.filter { it.showId == showId }.sortedWith(compareBy({ it.seasonIndex }, { it.index }))
    fun typeOf(library: StubLibrary) = if (library.kind == "movies") "movie" else "show"

    /** The items playable in a library (movies, or episodes of its shows). */
    fun playables(library: StubLibrary?): List<StubItem> = items.values.filter {
        (library == null || it.libraryId == library.id) && it.file != null && it.type != "extra"
    }

    companion object {
        fun load(file: File): StubData = Json { ignoreUnknownKeys = true }.decodeFromString(serializer(), file.readText())
    }
}

@Serializable
data class StubLibrary(val id: String, val title: String, val kind: String, val items: List<StubItem>)

@Serializable
data class StubSeason(val id: String, val index: Int, val episodes: List<StubItem>)

@Serializable
data class StubItem(
    val id: String,
    val title: String,
    val year: Int? = null,
    val file: String? = null,
    val addedAt: Long = 0,
    val index: Int? = null,
    val codec: String = "h264",
    val container: String = "mp4",
    val audio: Int = 1,
    val subtitles: Int = 0,
    val extras: List<StubItem> = emptyList(),
    val seasons: List<StubSeason> = emptyList(),
    val type: String = "",
    val parentId: String? = null,
    val showId: String? = null,
    val seasonIndex: Int? = null,
    val libraryId: String? = null,
) {
    /** The letter an item is filed under: its first letter, or "#". */
    val letter: String get() = title.first().uppercaseChar().let { if (it in 'A'..'Z') "$it" else "#" }
    /**
     * Every item lasts six seconds in this stub, whatever its file, where a Plex or Jellyfin
     * server reports each file's own length.
     */
    val seconds: Double get() = 6.0
}

/** Where a viewer stopped each item and when, as the servers were told. */
class Positions {
    private val at = ConcurrentHashMap<String, Pair<Double, Long>>()
    fun report(id: String, seconds: Double, stopped: Boolean, duration: Double) {
        // Near the end counts as watched to the end, with no position left.
        if (stopped && seconds >= duration - 1) at.remove(id) else at[id] = seconds to System.currentTimeMillis()
    }
    fun of(id: String): Double = at[id]?.first ?: 0.0
    fun playedAt(id: String): Long? = at[id]?.second
    fun started(): List<String> = at.entries.sortedByDescending { it.value.second }.map { it.key }
    fun clear() = at.clear()
}
