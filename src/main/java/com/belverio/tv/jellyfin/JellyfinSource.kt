/*
 * Implements the app's MediaSource contract against a Jellyfin server's REST API. Each browsing
 * method builds a query URL through the shared JfHttp instance, fetches raw JSON with http.call,
 * decodes it into the Jf wire types and converts every entry to the app's Item model through the
 * private toItem extension. Playback goes through playRequest, which sends a PlaybackInfo
 * negotiation carrying a device profile built from Decoders, then picks either the server's
 * transcoding URL or a static stream URL. It attaches a reporter whose reports are drained in
 * order on the class-wide IO scope. Image keys packed as "itemId|tag" by toItem are split again by
 * imageUrl, so the two formats must stay in step.
 */
package com.belverio.tv.jellyfin

import com.belverio.tv.media.Item
import com.belverio.tv.media.ItemType
import com.belverio.tv.media.Letter
import com.belverio.tv.media.Library
import com.belverio.tv.media.LibraryKind
import com.belverio.tv.media.MediaFile
import com.belverio.tv.media.MediaSource
import com.belverio.tv.media.Page
import com.belverio.tv.net.Http
import com.belverio.tv.net.json
import com.belverio.tv.player.Decoders
import com.belverio.tv.player.PlayRequest
import com.belverio.tv.player.PlaybackReporter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Request

/**
 * A MediaSource backed by a Jellyfin server.
 */
class JellyfinSource(
    baseUrl: String,
    deviceId: String,
    token: String,
    private val userId: String,
    override val name: String,
) : MediaSource {

    // The shared, authenticated HTTP layer.
    internal val http = JfHttp(baseUrl.trimEnd('/'), deviceId, token)
    override val kind = "Jellyfin"
    /**
     * Rebuilt on every access from the http layer's device id and token, so it always reflects the
     * current JfHttp values.
     */
    override val assetServerAuth: Map<String, String>
        get() = mapOf("Authorization" to jellyfinAuthorization(http.deviceId, http.token))
    // The server's base URL.
    val baseUrl: String get() = http.baseUrl

    // Fire-and-forget work such as playback reporters.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // ---- Open Video Menu native-menu discovery ------------------------------------------------------

    // Is this server also an Open Video Menu connector? Probe <url>/OpenVideoMenu/v1/health and return
    // the connector's base URL only when the health response looks genuine. Any failure means "not a
    // connector".
    override suspend fun nativeMenuServer(): String? = withContext(Dispatchers.IO) {
        // The URL is built on the same server base, so the probe targets this server and not a
        // separate host.
        val url = http.url("/OpenVideoMenu/v1/health")
        try {
            // Uses the Http.probe client with a bare request rather than http.call, so no headers
            // are added by this builder. A non-2xx response or a body lacking the literal "api"
            // key yields null. Cancellation is rethrown so coroutine cancellation still
            // propagates, while every other error becomes null.
            Http.probe.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (resp.isSuccessful && resp.body.string().contains("\"api\"")) "${http.baseUrl}/OpenVideoMenu" else null
            }
        } catch (e: CancellationException) { throw e } catch (_: Throwable) { null }
    }

    /**
     * Only views whose collectionType is "movies" or "tvshows" become libraries; views of any
     * other type, or with no type, are dropped by mapNotNull.
     */
    override suspend fun libraries(): List<Library> {
        val raw = http.call(http.url("/UserViews", "userId" to userId))
        val views = json.decodeFromString<JfItems>(raw).items
        return views.mapNotNull { v ->
            when (v.collectionType) {
                "movies" -> Library(v.id, v.name, LibraryKind.MOVIES)
                "tvshows" -> Library(v.id, v.name, LibraryKind.SHOWS)
                else -> null
            }
        }
    }

    /**
     * The library is optional and only feeds parentId. Results are capped at 30 resume entries and
     * restricted to the Video media type.
     */
    override suspend fun continueWatching(library: Library?): List<Item> {
        val raw = http.call(
            http.url(
                "/UserItems/Resume",
                "userId" to userId,
                "parentId" to library?.id,
                "limit" to 30,
                "mediaTypes" to "Video",
                "fields" to FIELDS,
            ),
        )
        return json.decodeFromString<JfItems>(raw).items.map { it.toItem() }
    }

    override suspend fun recentlyAdded(library: Library?, size: Int): List<Item> {
        val raw = http.call(
            http.url(
                "/Items/Latest",
                "userId" to userId,
                "parentId" to library?.id,
                "limit" to size,
                "fields" to FIELDS,
            ),
        )
        // /Items/Latest is decoded as a bare list of JfItem, not the JfItems wrapper that the
        // other queries use.
        val items = json.decodeFromString<List<JfItem>>(raw)
        return items.map { it.toItem() }
    }

    /**
     * Same endpoint as recentlyAdded, but limited to episodes, and groupItems false keeps each
     * episode as its own entry.
     */
    override suspend fun recentEpisodes(library: Library, size: Int): List<Item> {
        // Most recently added episodes across the library, ungrouped, via /Items/Latest with an
        // episode filter.
        val raw = http.call(
            http.url(
                "/Items/Latest",
                "userId" to userId,
                "parentId" to library.id,
                "includeItemTypes" to "Episode",
                "groupItems" to false,
                "limit" to size,
                "fields" to FIELDS,
            ),
        )
        return json.decodeFromString<List<JfItem>>(raw).map { it.toItem() }
    }

    /**
     * Returns 27 letters, "#" first and then A to Z, with the same string as key and label; the
     * library argument is not consulted.
     */
    override suspend fun letters(library: Library): List<Letter> =
        listOf(Letter("#", "#")) + ('A'..'Z').map { Letter("$it", "$it") }

    /**
     * No limit is sent, so every matching item of the library's type comes back in one response,
     * sorted by SortName. typesOf picks Movie for movie libraries and Series for all others.
     */
    override suspend fun byLetter(library: Library, letter: Letter): List<Item> {
        val raw = http.call(
            http.url(
                "/Items",
                "userId" to userId,
                "parentId" to library.id,
                "includeItemTypes" to typesOf(library),
                "recursive" to true,
                "sortBy" to "SortName",
                "fields" to FIELDS,
                // '#' uses a name bound instead of a prefix.
                if (letter.key == "#") "nameLessThan" to "" else "nameStartsWith" to letter.key,
            ),
        )
        return json.decodeFromString<JfItems>(raw).items.map { it.toItem() }
    }

    /**
     * Searches movies, series and episodes across all of the user's content, capped at 20 results.
     */
    override suspend fun search(query: String): List<Item> {
        val raw = http.call(
            http.url(
                "/Items",
                "userId" to userId,
                "searchTerm" to query,
                "includeItemTypes" to "Movie,Series,Episode",
                "recursive" to true,
                "limit" to 20,
                "fields" to FIELDS,
            ),
        )
        return json.decodeFromString<JfItems>(raw).items.map { it.toItem() }
    }

    override suspend fun children(item: Item): List<Item> {
        // A show lists its seasons, and a season lists its episodes through its parent show id
        // filtered by seasonId. Any other item type returns an empty list without making a
        // request.
        val (path, params) = when (item.type) {
            ItemType.SHOW -> "/Shows/${item.id}/Seasons" to arrayOf<Pair<String, Any?>>("userId" to userId)
            ItemType.SEASON -> "/Shows/${item.showId}/Episodes" to
                arrayOf<Pair<String, Any?>>("userId" to userId, "seasonId" to item.id, "fields" to FIELDS)
            else -> return emptyList()
        }
        val raw = http.call(http.url(path, *params))
        return json.decodeFromString<JfItems>(raw).items.map { it.toItem() }
    }

    override suspend fun allEpisodes(show: Item): List<Item> {
        // The show's whole episode list in one call (children() lists one season at a time).
        val raw = http.call(
            http.url("/Shows/${show.id}/Episodes", "userId" to userId, "fields" to FIELDS),
        )
        return json.decodeFromString<JfItems>(raw).items.map { it.toItem() }
    }

    override suspend fun showsTitled(library: Library, title: String): List<Item> {
        // All shows in the library whose name matches the title, ignoring case.
        val raw = http.call(
            http.url(
                "/Items",
                "userId" to userId,
                "parentId" to library.id,
                "includeItemTypes" to "Series",
                "recursive" to true,
                "searchTerm" to title,
            ),
        )
        // searchTerm can return partial matches, so only exact case-insensitive name matches are
        // kept. For the title "Dark", a series named "dark" is kept and "Dark Matter" is dropped.
        return json.decodeFromString<JfItems>(raw).items
            .filter { it.name.equals(title, ignoreCase = true) }
            .map { it.toItem() }
    }

    /**
     * Any failure, whether a network error, a bad status or a decode error, yields null; only
     * cancellation escapes.
     */
    override suspend fun item(id: String): Item? = try {
        val raw = http.call(http.url("/Items/$id", "userId" to userId))
        json.decodeFromString<JfItem>(raw).toItem()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
        null
    }

    /**
     * Unlike the trailers call, the SpecialFeatures call is not guarded, so its failure fails the
     * whole method. Each thin entry costs one extra sequential item() request, and if that returns
     * null the thin entry is mapped as it is.
     */
    override suspend fun extras(item: Item): List<Item> {
        // SpecialFeatures plus LocalTrailers; a failed trailers call never loses the specials.
        val special = http.call(
            http.url("/Items/${item.id}/SpecialFeatures", "userId" to userId),
        ).let { json.decodeFromString<List<JfItem>>(it) }
        val local = try {
            http.call(http.url("/Items/${item.id}/LocalTrailers", "userId" to userId)).let {
                json.decodeFromString<List<JfItem>>(it)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            emptyList()
        }
        // Entries without sources or a path are fetched in full; the rest are mapped directly.
        return (special + local).map { j ->
            if (j.mediaSources.isEmpty() && j.path == null) item(j.id) ?: j.toItem() else j.toItem()
        }
    }

    /**
     * enableTotalRecordCount asks the server for the overall count, which becomes the Page total
     * alongside this slice of items.
     */
    override suspend fun moviesPage(library: Library, start: Int, size: Int): Page {
        val raw = http.call(
            http.url(
                "/Items",
                "userId" to userId,
                "parentId" to library.id,
                "includeItemTypes" to "Movie",
                "recursive" to true,
                "sortBy" to "SortName",
                "startIndex" to start,
                "limit" to size,
                "fields" to FIELDS,
                "enableTotalRecordCount" to true,
            ),
        )
        val parsed = json.decodeFromString<JfItems>(raw)
        return Page(parsed.items.map { it.toItem() }, parsed.total)
    }

    // Image keys are "itemId|imageTag".
    override fun imageUrl(image: String, width: Int, height: Int): String {
        // Keys must contain '|'. Otherwise split gives a one-element list and the destructuring
        // throws. limit = 2 keeps any further '|' inside the tag.
        val (imageItemId, tag) = image.split('|', limit = 2)
        return http.url(
            "/Items/$imageItemId/Images/Primary",
            "tag" to tag,
            "fillWidth" to width,
            "fillHeight" to height,
            "quality" to 90,
        )
    }

    override fun imageHeaders(): Map<String, String> = http.getHeaders()

    // ---- Playback ----------------------------------------------------------------------------------

    override suspend fun playRequest(
        item: Item,
        file: MediaFile,
        startSeconds: Double,
        audio: Int?,
        subtitle: Int?,
        transcode: Boolean,
    ): PlayRequest {
        // Ask the server how to play this exact file: direct play when it supports it and transcode
        // isn't forced, otherwise the transcode session PlaybackInfo offers.
        var info = try {
            // A failed negotiation becomes null, so playback falls through to the direct stream
            // URL under a fresh session.
            playbackInfo(item, file, startSeconds, transcode)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            null
        }
        // Only the first media source in the negotiation result is considered.
        var source = info?.mediaSources?.firstOrNull()

        // The transcode path requires the server to have offered a transcodingUrl, and either a
        // forced transcode or a source that cannot be direct played.
        if (source?.transcodingUrl != null && (transcode || !source.supportsDirectPlay)) {
            // When tracks were chosen, renegotiate the transcode with them; otherwise keep the
            // already-chosen source.
            if (audio != null || subtitle != null) {
                // Resolve each choice ordinal to the server's absolute stream index from the current
                // source's MediaStreams. Audio is the k-th audio stream, subtitle the k-th subtitle
                // stream; subtitle 0 means none (-1).
                val streams = source.mediaStreams
                // Audio is a 1-based ordinal among the streams typed "Audio": audio = 2 picks the
                // second audio stream's index. An out-of-range ordinal gives null, so no
                // AudioStreamIndex is sent.
                val audioIdx = audio?.let { streams.filter { s -> s.type == "Audio" }.getOrNull(it - 1)?.index }
                // subtitle = 0 maps to -1, and subtitle = 1 maps to the first subtitle stream's
                // index. An out-of-range ordinal gives null, so that choice is left out of the
                // renegotiation.
                val subIdx = subtitle?.let { if (it == 0) -1 else streams.filter { s -> s.type == "Subtitle" }.getOrNull(it - 1)?.index }
                val renegotiated = try {
                    playbackInfo(item, file, startSeconds, transcode, audioIdx, subIdx)
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Throwable) {
                    null
                }
                // If renegotiation fails, the first negotiation's info and source stay in use.
                if (renegotiated != null) {
                    info = renegotiated
                    // info is replaced even when the renegotiated result has no sources, so the
                    // session id then comes from the renegotiation while the source stays the old
                    // one.
                    source = renegotiated.mediaSources.firstOrNull() ?: source
                }
            }
            // If the chosen source has no transcodingUrl, this block is skipped and the code falls
            // through to direct play.
            source?.transcodingUrl?.let { tUrlChosen ->
                val session = info?.playSessionId ?: newSession()
                // The transcoding URL is appended to the base URL, so it is used as a
                // server-relative path.
                return PlayRequest(
                    url = http.baseUrl + tUrlChosen,
                    headers = http.getHeaders(),
                    startSeconds = startSeconds,
                    title = item.title,
                    reporter = reporterFor(item, file, session, "Transcode"),
                    subtitleTrack = if (subtitle == 0) subtitle else null,
                    transcoded = true,
                )
            }
        }
        // Direct play under our session; fall back to a fresh one if PlaybackInfo gave none.
        val session = info?.playSessionId ?: newSession()
        // The static stream is addressed by file.ref as mediaSourceId. The track ordinals go to
        // the player unchanged. The transcode lambda lets the player retry from a given position
        // as a forced transcode, which recurses with transcode = true.
        return PlayRequest(
            url = http.url(
                "/Videos/${item.id}/stream",
                "static" to true,
                "mediaSourceId" to file.ref,
                "playSessionId" to session,
            ),
            headers = http.getHeaders(),
            startSeconds = startSeconds,
            title = item.title,
            reporter = reporterFor(item, file, session, "DirectPlay"),
            audioTrack = audio,
            subtitleTrack = subtitle,
            transcode = { position -> playRequest(item, file, position, audio, subtitle, transcode = true) },
        )
    }

    /**
     * Produces a 32-character hex string, a random UUID with its dashes removed.
     */
    private fun newSession() = java.util.UUID.randomUUID().toString().replace("-", "")

    // Negotiate playback for a file, sending our DeviceProfile so the server's play-method decision
    // reflects the client's decoders (see [Decoders]).
    private suspend fun playbackInfo(item: Item, file: MediaFile, startSeconds: Double, transcode: Boolean, audio: Int? = null, subtitle: Int? = null): JfPlaybackInfo {
        val body = buildJsonObject {
            put("UserId", userId)
            put("MediaSourceId", file.ref)
            // The start position is converted to ticks and truncated toward zero by toLong.
            put("StartTimeTicks", (startSeconds * TICKS_PER_SECOND).toLong())
            // Forcing a transcode turns off both direct play and direct stream, while
            // EnableTranscoding below stays on in every case.
            put("EnableDirectPlay", !transcode)
            put("EnableDirectStream", !transcode)
            put("EnableTranscoding", true)
            put("AutoOpenLiveStream", false)
            put("IsPlayback", true)
            // Optional track choices, as absolute stream indices.
            if (audio != null) put("AudioStreamIndex", audio)
            // The indices here are already server stream indices resolved by playRequest, not the
            // player's ordinals.
            if (subtitle != null) put("SubtitleStreamIndex", subtitle)
            put("DeviceProfile", deviceProfile())
        }.toString()
        // The JSON body is passed as the second argument of http.call, and the response is decoded
        // into JfPlaybackInfo.
        val resp = http.call(http.url("/Items/${item.id}/PlaybackInfo"), body)
        return json.decodeFromString<JfPlaybackInfo>(resp)
    }

    // The capability profile we send. The direct-play containers and video codecs come from
    // [Decoders], joined into one CSV per field, in a single combined video profile.
    private fun deviceProfile(): JsonObject = buildJsonObject {
        put("Name", "belverio")
        // Both streaming and static bitrate caps are set to 120,000,000.
        put("MaxStreamingBitrate", 120_000_000)
        put("MaxStaticBitrate", 120_000_000)
        put(
            "DirectPlayProfiles",
            buildJsonArray {
                add(
                    buildJsonObject {
                        put("Type", "Video")
                        // Each list is joined with commas: a hypothetical containers list of mkv
                        // and mp4 is sent as "mkv,mp4".
                        put("Container", Decoders.containers.joinToString(","))
                        put("VideoCodec", Decoders.videoCodecs.joinToString(","))
                    },
                )
            },
        )
        put(
            "TranscodingProfiles",
            buildJsonArray {
                add(
                    buildJsonObject {
                        put("Type", "Video")
                        put("Container", "")
                        put("Protocol", "")
                        put("Context", "Streaming")
                        put("VideoCodec", "")
                        put("AudioCodec", "")
                        put("MaxAudioChannels", "6")
                        put("BreakOnNonKeyFrames", true)
                    },
                )
            },
        )
        put(
            "SubtitleProfiles",
            buildJsonArray {
                // Each listed format adds its own subtitle profile, all with Method "Embed".
                listOf("", "", "", "", "", "", "", "", "").forEach { codec ->
                    add(
                        buildJsonObject {
                            put("Format", codec)
                            put("Method", "Embed")
                        },
                    )
                }
            },
        )
    }

    // A progress/lifecycle reporter for one session. Reports go through an unbounded channel consumed
    // by a single coroutine, so they reach the server in order and reporting never blocks playback.
    private fun reporterFor(item: Item, file: MediaFile, playSessionId: String, playMethod: String): PlaybackReporter {
        // UNLIMITED capacity means trySend never fails for lack of space, so callers on the
        // playback path never wait.
        val ch = Channel<JellyfinReport>(Channel.UNLIMITED)
        // One consumer coroutine per session runs on the SupervisorJob scope, so a failing
        // reporter does not cancel the other sessions' reporters.
        scope.launch { runReporter(ch, item, file, playSessionId, playMethod) }
        // The third callback argument is ignored; only the state and position in milliseconds are
        // queued.
        return PlaybackReporter { state, positionMs, _ -> ch.trySend(JellyfinReport(state, positionMs)) }
    }

    /**
     * Any kind other than MOVIES, not only SHOWS, maps to "Series".
     */
    private fun typesOf(library: Library) = if (library.kind == LibraryKind.MOVIES) "Movie" else "Series"

    private fun JfItem.toItem(): Item {
        // Unrecognized type strings map to OTHER rather than failing.
        val t = when (type) {
            "Movie" -> ItemType.MOVIE
            "Series" -> ItemType.SHOW
            "Season" -> ItemType.SEASON
            "Episode" -> ItemType.EPISODE
            else -> ItemType.OTHER
        }
        // Files come from the media sources. When there are none, the item's own path becomes a
        // single file keyed by the item id, except for shows and seasons. An episode with no
        // sources and a path "/x.mkv" yields one MediaFile(id, "/x.mkv").
        val files = mediaSources.map { MediaFile(it.id, it.path) }
            .ifEmpty { if (path != null && t != ItemType.SHOW && t != ItemType.SEASON) listOf(MediaFile(id, path)) else emptyList() }
        // index means the season number for a season and the episode number for an episode; an
        // episode's season number comes from parentIndex. showId is null for a show itself. A
        // missing position counts as 0 resume seconds and a missing played flag as unwatched. An
        // unparsable lastPlayed timestamp becomes null rather than failing the mapping.
        return Item(
            id = id,
            type = t,
            title = name,
            year = year,
            showId = if (t == ItemType.SHOW) null else seriesId,
            showTitle = seriesName,
            seasonId = seasonId,
            seasonNumber = if (t == ItemType.SEASON) index else parentIndex,
            episodeNumber = if (t == ItemType.EPISODE) index else null,
            // Image keys fold the tag in as "itemId|tag" (see imageUrl).
            image = imageTags["Primary"]?.let { "$id|$it" },
            showImage = seriesPrimaryImageTag?.let { tag -> seriesId?.let { "$it|$tag" } },
            durationSeconds = runTimeTicks?.let { it / TICKS_PER_SECOND },
            resumeSeconds = (userData?.positionTicks ?: 0L) / TICKS_PER_SECOND,
            watched = userData?.played ?: false,
            lastPlayedMs = userData?.lastPlayed?.let { runCatching { java.time.Instant.parse(it).toEpochMilli() }.getOrNull() },
            files = files,
        )
    }
}
