// Stand-in for a Plex Media Server: sections, items, letters, search, hubs, on deck, timeline
// reports, direct-play and transcode decisions, HLS transcodes, stream picks, part files and posters,
// all from the sample library; every file plays as the same short clip. Switches make its part files
// fail: a status to answer them with, or a stream that breaks off midway.
package com.belverio.stubs

import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class PlexServerStub(private val data: StubData) {
    val token = "plex-server-token"
    val positions = Positions()
    /** The status part files are answered with; 200 serves them. */
    @Volatile var partStatus = 200
    /**
     * How many part files are yet to break off: the next is cut off midway, once a start of it has
     * played, and the server is then gone for a moment (the player's own three retries are refused).
     */
    @Volatile var streamBreaks = 0
    private val refusals = AtomicInteger()

    fun reset() { positions.clear(); partStatus = 200; streamBreaks = 0; refusals.set(0) }

    fun handle(c: Call) {
        if ((c.header("X-Plex-Token") ?: c.query["X-Plex-Token"]) != token) return c.status(401)
        val p = c.path
        fun m(pattern: String) = Regex(pattern).matchEntire(p)?.groupValues
        m("/library/sections/(\\w+)/(all|onDeck|recentlyAdded|firstCharacter)(?:/(.+))?")?.let { (_, key, what, letter) ->
            val library = data.library(key) ?: return c.status(404)
            return when (what) {
                "all" -> {
                    val type = if (c.query["type"] == "2") "show" else "movie"
                    val title = c.query["title"]
                    val all = data.itemsOf(library).filter { it.type == type && (title == null || it.title.contains(title, ignoreCase = true)) }
                        .sortedBy { it.title.lowercase() }
                    c.json(container(page(all, c), total = all.size))
                }
                "onDeck" -> c.json(container(onDeck(library)))
                "recentlyAdded" -> c.json(container(page(recent(library, c.query["type"]), c)))
                else -> if (letter.isEmpty()) c.json(letters(library)) else {
                    c.json(container(data.itemsOf(library).filter { it.letter == letter }.sortedBy { it.title.lowercase() }))
                }
            }
        }
        m("/library/metadata/(\\w+)(?:/(children|allLeaves|extras|thumb/\\d+))?")?.let { (_, id, what) ->
            val item = data.items[id] ?: return c.status(404)
            return when {
                what == "" -> c.json(container(listOf(item)))
                what == "children" -> c.json(container(data.children(id)))
                what == "allLeaves" -> c.json(container(data.episodes(id)))
                what == "extras" -> c.json(container(item.extras.map { data.items.getValue(it.id) }))
                else -> c.poster(id)
            }
        }
        // Whatever part id is asked for, this stub answers with the same sample clip, or with the
        // status set in partStatus, where a Plex Media Server streams the file that the part
        // belongs to.
        m("/library/parts/(\\d+)/\\d+/file\\.\\w+")?.let {
            if (partStatus != 200) return c.status(partStatus)
            if (refusals.getAndUpdate { maxOf(it - 1, 0) } > 0) return c.status(503)
            if (streamBreaks == 0) return c.file(File(Stubs.data, "media/clip.mp4"), "video/mp4")
            streamBreaks--
            refusals.set(3)
            Stubs.log("plex: the stream of ${c.path} breaks off")
            return c.file(File(Stubs.data, "media/clip.mp4"), "video/mp4", breakOff = true)
        }
        // The chosen audio and subtitle streams are only logged here and nothing is stored, so
        // later metadata lists the same streams as before, where Plex keeps the choice for the
        // part.
        m("/library/parts/(\\d+)")?.let { (_, part) ->
            Stubs.log("plex: streams of part $part set to audio ${c.query["audioStreamID"]}, subtitles ${c.query["subtitleStreamID"]}")
            return c.status(200)
        }
        // Every transcode session here plays the same short clip, and the playlist below always
        // names one six-second segment, where Plex transcodes the item that was asked for.
        m("/video/:/transcode/universal/session/([\\w-]+)/0\\.ts")?.let { return c.file(File(Stubs.data, "media/clip.ts"), "video/mp2t") }
        when (p) {
            "/identity" -> c.json(container(emptyList()) { put("machineIdentifier", data.plex.machineId) })
            "/library/sections" -> c.json(buildJsonObject {
                putJsonObject("MediaContainer") {
                    putJsonArray("Directory") {
                        data.libraries.forEach { addJsonObject { put("key", it.id); put("title", it.title); put("type", data.typeOf(it)) } }
                        // A Music section is listed here whatever the sample library holds, where
                        // Plex lists only the sections the server has.
                        addJsonObject { put("key", "9"); put("title", "Music"); put("type", "artist") }
                    }
                }
            })
            "/library/onDeck" -> c.json(container(onDeck(null)))
            "/library/recentlyAdded" -> c.json(container(page(recent(null, c.query["type"]), c)))
            "/hubs/search" -> c.json(search(c.query["query"].orEmpty()))
            "/:/timeline" -> timeline(c)
            "/video/:/transcode/universal/decision" -> c.json(decision(c))
            "/video/:/transcode/universal/start.m3u8" -> c.text(
                "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:7\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n" +
                    "#EXTINF:6.0,\nsession/${c.query["session"]}/0.ts\n#EXT-X-ENDLIST\n",
                "application/vnd.apple.mpegurl",
            )
            "/video/:/transcode/universal/stop" -> { Stubs.log("plex: transcode ${c.query["session"]} stopped"); c.status(200) }
            "/photo/:/transcode" -> c.poster(c.query["url"].orEmpty(), c.query["width"]?.toIntOrNull() ?: 200, c.query["height"]?.toIntOrNull() ?: 300)
            else -> c.status(404)
        }
    }

    private fun timeline(c: Call) {
        val id = c.query["ratingKey"].orEmpty()
        val state = c.query["state"].orEmpty()
        val seconds = (c.query["time"]?.toLongOrNull() ?: 0) / 1000.0
        positions.report(id, seconds, state == "stopped", data.items[id]?.seconds ?: 0.0)
        Stubs.log("plex: timeline $id $state at ${seconds}s")
        c.status(200)
    }

    /** Direct play for what the device said it plays (h264 in mp4); a transcode decision otherwise. */
    private fun decision(c: Call): JsonObject {
        val item = data.items[c.query["path"].orEmpty().substringAfterLast('/')]
        val direct = c.query["directPlay"] == "1"
        val playable = item != null && item.codec == "h264" && item.container == "mp4"
        return buildJsonObject {
            putJsonObject("MediaContainer") {
                if (direct && playable) {
                    put("generalDecisionCode", 1000); put("directPlayDecisionCode", 1000); put("directPlayDecisionText", "Direct play OK.")
                } else if (direct) {
                    put("generalDecisionCode", 2000); put("directPlayDecisionCode", 3000)
                    put("directPlayDecisionText", "App cannot direct play this item.")
                } else {
                    put("generalDecisionCode", 1001); put("generalDecisionText", "Transcoding to h264.")
                }
            }
        }
    }

    private fun onDeck(library: StubLibrary?) =
        positions.started().mapNotNull { data.items[it] }.filter { (library == null || it.libraryId == library.id) && positions.of(it.id) > 0 }

    private fun recent(library: StubLibrary?, type: String?): List<StubItem> = when (type) {
        "4" -> data.playables(library).filter { it.type == "episode" }
        else -> (library?.let { data.itemsOf(it) } ?: data.libraries.flatMap { data.itemsOf(it) })
    }.sortedByDescending { it.addedAt }

    private fun page(items: List<StubItem>, c: Call): List<StubItem> {
        val start = (c.query["X-Plex-Container-Start"] ?: c.header("X-Plex-Container-Start"))?.toIntOrNull() ?: 0
        val size = (c.query["X-Plex-Container-Size"] ?: c.header("X-Plex-Container-Size"))?.toIntOrNull() ?: items.size
        return items.drop(start).take(size)
    }

    private fun letters(library: StubLibrary) = buildJsonObject {
        putJsonObject("MediaContainer") {
            putJsonArray("Directory") {
                data.itemsOf(library).groupBy { it.letter }.toSortedMap().forEach { (letter, items) ->
                    addJsonObject { put("key", letter); put("title", letter); put("size", items.size) }
                }
            }
        }
    }

    private fun search(query: String) = buildJsonObject {
        val hits = data.items.values.filter { it.type in listOf("movie", "show", "episode") && it.title.contains(query, ignoreCase = true) }
        putJsonObject("MediaContainer") {
            putJsonArray("Hub") {
                for (type in listOf("movie", "show", "episode")) addJsonObject {
                    put("type", type); put("title", type)
                    putJsonArray("Metadata") { hits.filter { it.type == type }.forEach { add(meta(it)) } }
                }
            }
        }
    }

    private fun container(items: List<StubItem>, total: Int? = null, extra: JsonObjectBuilder.() -> Unit = {}) = buildJsonObject {
        putJsonObject("MediaContainer") {
            put("size", items.size)
            total?.let { put("totalSize", it) }
            extra()
            putJsonArray("Metadata") { items.forEach { add(meta(it)) } }
        }
    }

    private fun meta(i: StubItem): JsonObject = buildJsonObject {
        put("ratingKey", i.id)
        put("key", "/library/metadata/${i.id}")
        put("type", if (i.type == "extra") "clip" else i.type)
        put("title", i.title)
        i.year?.let { put("year", it) }
        put("thumb", "/library/metadata/${i.id}/thumb/1")
        i.index?.let { put("index", it) }
        if (i.type == "episode") {
            val show = data.items.getValue(i.showId!!)
            put("grandparentTitle", show.title); put("grandparentRatingKey", show.id)
            put("grandparentThumb", "/library/metadata/${show.id}/thumb/1")
            put("parentIndex", i.seasonIndex)
        }
        if (i.type == "extra") put("extraType", 1)
        val file = i.file ?: return@buildJsonObject
        put("duration", (i.seconds * 1000).toLong())
        positions.of(i.id).takeIf { it > 0 }?.let { put("viewOffset", (it * 1000).toLong()) }
        positions.playedAt(i.id)?.let { put("lastViewedAt", it / 1000) }
        val part = "${i.id}1".toLong()
        putJsonArray("Media") {
            addJsonObject {
                put("videoCodec", i.codec); put("container", i.container)
                putJsonArray("Part") {
                    addJsonObject {
                        put("id", part); put("key", "/library/parts/$part/1/file.${i.container}"); put("file", file)
                        put("duration", (i.seconds * 1000).toLong()); put("container", i.container)
                        putJsonArray("Stream") {
                            // Each stream carries only an id and a stream type here, with no
                            // codec, language or selected flag, unlike the streams Plex reports
                            // for a part.
                            addJsonObject { put("id", part * 100); put("streamType", 1) }
                            repeat(i.audio) { n -> addJsonObject { put("id", part * 100 + 10 + n); put("streamType", 2) } }
                            repeat(i.subtitles) { n -> addJsonObject { put("id", part * 100 + 20 + n); put("streamType", 3) } }
                        }
                    }
                }
            }
        }
    }
}
