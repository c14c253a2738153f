package com.belverio.tv.plex

import com.belverio.tv.net.Http
import com.belverio.tv.store.LastServer
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * One reachable Plex Media Server: a base URL + token + an identity to
 * present. Connecting from a Plex.tv resource means probing its advertised
 * addresses, so [connect] tries them concurrently and keeps the most
 * preferred one that answers `/identity`.
 */
class PlexServer(
    val name: String,
    val machineId: String,
    /** Scheme and authority, e.g. `http://192.168.1.20:32400`. */
    val baseUrl: String,
    val token: String,
    private val identity: PlexIdentity,
    private val http: OkHttpClient = Http.client,
) {
    /** Builds an absolute URL. [path] may carry its own query string. */
    private fun url(path: String, vararg params: Pair<String, String>): String {
        // encodedPath replaces any path on baseUrl. A query already in path is split off here and
        // kept as already-encoded pairs, so "/library/parts/5/file.mkv?x=1" becomes that path plus
        // x=1 with its escapes untouched.
        val builder = baseUrl.toHttpUrl().newBuilder().encodedPath(path.substringBefore('?'))
        // With no '?', substringAfter returns "", so no pairs are added. Empty fragments from "&&"
        // or a trailing '&' are dropped, and a fragment without '=' is added with an empty value.
        path.substringAfter('?', "").split('&').filter { it.isNotEmpty() }.forEach {
            builder.addEncodedQueryParameter(it.substringBefore('='), it.substringAfter('=', ""))
        }
        // Unlike the pairs taken from path, these values are percent-encoded by OkHttp, so a title
        // or search query containing spaces or '&' is passed as-is.
        for ((key, value) in params) builder.addQueryParameter(key, value)
        return builder.build().toString()
    }

    /**
     * Every request through here carries the identity headers with this server's token.
     */
    private suspend fun container(path: String, vararg params: Pair<String, String>): MediaContainer =
        getJson<MediaContainerResponse>(http, url(path, *params), identity.headers(token)).container

    /** Library sections (movies, shows, music…). */
    suspend fun sections(): List<PlexDirectory> = container("/library/sections").directories

    /** A movie library's items (type 1 on `/all`). */
    suspend fun movies(sectionKey: String): List<PlexItem> =
        container("/library/sections/$sectionKey/all", "type" to "1").metadata

    /** One page of a movie library, for paging a large collection without holding it all. */
    suspend fun moviesPage(sectionKey: String, start: Int, size: Int): MediaContainer = container(
        "/library/sections/$sectionKey/all",
        "type" to "1",
        "X-Plex-Container-Start" to start.toString(),
        "X-Plex-Container-Size" to size.toString(),
    )

    /** Continue-watching rows, paged. [sectionKey] null = across every library. */
    suspend fun onDeck(sectionKey: String? = null, size: Int = 30): List<PlexItem> {
        // A null section switches to the server-wide endpoint rather than adding a filter.
        val path = sectionKey?.let { "/library/sections/$it/onDeck" } ?: "/library/onDeck"
        return page(path, size)
    }

    /** Recently added, paged. [type] scopes it ("1" movies, "2" shows); null = all. */
    suspend fun recentlyAdded(sectionKey: String? = null, size: Int = 30, type: String? = null): List<PlexItem> {
        val path = sectionKey?.let { "/library/sections/$it/recentlyAdded" } ?: "/library/recentlyAdded"
        // The type parameter is omitted entirely when null, not sent empty.
        return if (type != null) page(path, size, "type" to type) else page(path, size)
    }

    /** Pulls just the `Metadata` off a paged endpoint's container. */
    private suspend fun page(path: String, size: Int, vararg params: Pair<String, String>): List<PlexItem> =
        container(path, "X-Plex-Container-Start" to "0", "X-Plex-Container-Size" to size.toString(), *params).metadata

    /** Starting letters present in a library, in the server's sort order. */
    suspend fun letters(sectionKey: String): List<PlexLetter> =
        getJson<LettersResponse>(http, url("/library/sections/$sectionKey/firstCharacter"), identity.headers(token)).container.letters

    /** The items whose sort-title begins with [letter]. */
    suspend fun byLetter(sectionKey: String, letter: PlexLetter): List<PlexItem> =
        container("/library/sections/$sectionKey/firstCharacter/${letter.key}").metadata

    /**
     * Searches the server and flattens the movie, show and episode hubs in
     * their returned order.
     */
    suspend fun search(query: String): List<PlexItem> =
        container("/hubs/search", "query" to query, "limit" to "20")
            .hubs
            .filter { it.type == "movie" || it.type == "show" || it.type == "episode" }
            .flatMap { it.metadata }

    /** Seasons of a show, or episodes of a season. */
    suspend fun children(ratingKey: String): List<PlexItem> =
        container("/library/metadata/$ratingKey/children").metadata

    /** Every episode under a show in one request. */
    suspend fun allEpisodes(showKey: String): List<PlexItem> =
        container("/library/metadata/$showKey/allLeaves").metadata

    /** Movies in a section matching [title]. */
    suspend fun moviesTitled(sectionKey: String, title: String): List<PlexItem> =
        container("/library/sections/$sectionKey/all", "type" to "1", "title" to title).metadata

    /**
     * Shows in a section matching [title], filtered down to those whose title
     * equals it ignoring case.
     */
    suspend fun showsTitled(sectionKey: String, title: String): List<PlexItem> =
        container("/library/sections/$sectionKey/all", "type" to "2", "title" to title).metadata
            .filter { it.title.equals(title, ignoreCase = true) }

    /** One item with its chapters, or null if the server returns none. */
    suspend fun item(ratingKey: String): PlexItem? =
        container("/library/metadata/$ratingKey", "includeChapters" to "1").metadata.firstOrNull()

    /** Special features for a title. */
    suspend fun extras(ratingKey: String): List<PlexItem> =
        container("/library/metadata/$ratingKey/extras").metadata

    /** Reports playback state and position for this session. */
    suspend fun timeline(ratingKey: String, state: String, positionMs: Long, durationMs: Long, sessionId: String) {
        val url = url(
            "/:/timeline",
            "ratingKey" to ratingKey,
            "key" to "/library/metadata/$ratingKey",
            "state" to state,
            "time" to positionMs.toString(),
            "duration" to durationMs.toString(),
        )
        // execute() blocks, so it runs on the IO dispatcher. The response is only closed so the
        // connection is released; nothing from it is read.
        withContext(Dispatchers.IO) {
            http.newCall(
                Request.Builder().url(url)
                    .headers(identity.headers(token) + ("X-Plex-Session-Identifier" to sessionId))
                    .build(),
            ).execute().use { }
        }
    }

    /**
     * Asks the server's universal transcoder whether this item can be direct
     * played, with direct play and direct stream both allowed.
     */
    suspend fun directPlayDecision(ratingKey: String, mediaIndex: Int, partIndex: Int, sessionId: String): DecisionContainer {
        val url = url(
            "/video/:/transcode/universal/decision",
            "path" to "/library/metadata/$ratingKey",
            "mediaIndex" to mediaIndex.toString(),
            "partIndex" to partIndex.toString(),
            "directPlay" to "1",
            "directStream" to "1",
            "directStreamAudio" to "1",
            "protocol" to "http",
            "location" to "lan",
            "hasMDE" to "1",
            "session" to sessionId,
        )
        return getJson<DecisionResponse>(http, url, identity.headers(token) + ("X-Plex-Session-Identifier" to sessionId)).container
    }

    /** A part's raw bytes. [download] adds `download=1`. */
    fun partUrl(partKey: String, download: Boolean = false): String =
        if (download) url(partKey, "download" to "1") else url(partKey)

    /**
     * Persists the audio and subtitle choice on a part, for all its parts
     * (`allParts=1`). [audio] and [subtitle] are 1-based indexes among the
     * part's audio and subtitle streams; subtitle 0 sends
     * `subtitleStreamID=0`, which turns subtitles off.
     */
    suspend fun selectStreams(part: PlexPart, audio: Int?, subtitle: Int?) {
        // Parameters are added only for choices that resolve to a stream id. An out-of-range index
        // matches no stream and is skipped.
        val frags = buildList {
            // For example, audio = 2 picks the second audio stream even when video streams come
            // before it in part.streams.
            if (audio != null) {
                // Stream type 2 is audio; the index counts audio streams only.
                part.streams.filter { it.streamType == 2 }.getOrNull(audio - 1)
                    ?.let { add("audioStreamID" to it.id.toString()) }
            }
            if (subtitle != null) {
                // Stream type 3 is subtitles.
                val id = if (subtitle == 0) 0L
                else part.streams.filter { it.streamType == 3 }.getOrNull(subtitle - 1)?.id
                // Subtitle 0 always yields id 0, so it is sent even when the part has no subtitle
                // streams.
                if (id != null) add("subtitleStreamID" to id.toString())
            }
        }
        // When nothing resolved, no request is made at all.
        if (frags.isEmpty()) return
        val url = url("/library/parts/${part.id}", "allParts" to "1", *frags.toTypedArray())
        // PUT needs a request body, so an empty form is sent.
        val request = Request.Builder().url(url).headers(
            identity.headers(token),
        ).put(FormBody.Builder().build()).build()
        // The response is closed at once so the pooled connection is freed; its status is not
        // checked.
        withContext(Dispatchers.IO) { http.newCall(request).execute().close() }
    }

    /**
     * The query shared by the decision request and the playlist URL, so both
     * describe the same transcode.
     */
    private fun transcodeParams(ratingKey: String, mediaIndex: Int, partIndex: Int, sessionId: String, startSeconds: Double) = arrayOf(
        "path" to "/library/metadata/$ratingKey",
        "mediaIndex" to mediaIndex.toString(),
        "partIndex" to partIndex.toString(),
        "protocol" to "hls",
        "location" to "lan",
        "session" to sessionId,
        "directPlay" to "0",
        "directStream" to "0",
        "directStreamAudio" to "1",
        "fastSeek" to "1",
        "hasMDE" to "1",
        "subtitles" to "burn",
        "offset" to startSeconds.toLong().toString(),
        "videoCodec" to "h264",
        "maxVideoBitrate" to "20000",
    )

    /**
     * Starts an HLS transcode (H.264 video, subtitles burned in) and returns
     * the playlist URL.
     */
    suspend fun transcodeUrl(ratingKey: String, mediaIndex: Int, partIndex: Int, sessionId: String, startSeconds: Double): String {
        // Both the decision and the playlist URL are built from this one array, so they cannot
        // drift apart. The offset is truncated to whole seconds, so 12.9 becomes 12.
        val params = transcodeParams(ratingKey, mediaIndex, partIndex, sessionId, startSeconds)
        // If this request throws, the exception propagates and no playlist URL is returned.
        val url = url("/video/:/transcode/universal/decision", *params)
        // The decision is requested first with the same parameters; its answer isn't used.
        getJson<DecisionResponse>(http, url, identity.headers(token) + ("X-Plex-Session-Identifier" to sessionId)).container
        // Only a URL is built here; the player's own request to it starts the stream.
        return url("/video/:/transcode/universal/start.m3u8", *params)
    }

    /** Stops a transcode session. */
    suspend fun stopTranscode(sessionId: String) {
        withContext(Dispatchers.IO) {
            http.newCall(
                Request.Builder().url(url("/video/:/transcode/universal/stop", "session" to sessionId))
                    .headers(identity.headers(token)).build(),
            ).execute().close()
        }
    }

    /** Request headers for loading this server's artwork. */
    fun authHeaders(): Map<String, String> = identity.headers(token)

    /** A resized image URL. [path] is what a metadata's `thumb`/`art` field holds. */
    fun imageUrl(path: String, width: Int, height: Int): String =
        url("/photo/:/transcode", "url" to path, "width" to width.toString(), "height" to height.toString(), "minSize" to "1", "upscale" to "1")

    companion object {
        /**
         * Revives a remembered server without the resources document: the
         * `/identity` round trip confirms the same server still answers there.
         */
        suspend fun reconnect(last: LastServer, identity: PlexIdentity, http: OkHttpClient = Http.probe): PlexServer {
            // The URL is joined by plain string concatenation, so last.url is used exactly as
            // stored.
            val answer = getJson<MediaContainerResponse>(http, "${last.url}/identity", identity.headers(last.token))
            // A connection answering with the wrong server is no connection at all.
            if (answer.container.machineIdentifier != last.machineId) {
                // An IOException here is the same failure type as an unreachable host, so callers
                // handle both alike.
                throw IOException("${last.url} is no longer ${last.name}")
            }
            return PlexServer(last.name, last.machineId, last.url, last.token, identity)
        }

        suspend fun connect(resource: PlexResource, identity: PlexIdentity, http: OkHttpClient = Http.probe): PlexServer {
            // A missing token fails before any address is probed.
            val token = resource.accessToken ?: throw IOException("No access token for ${resource.name}")
            // Preference: local first, then non-relay, then https, then IPv4.
            val candidates = resource.connections.sortedWith(
                compareBy({ !it.local }, { it.relay }, { it.protocol != "https" }, { it.ipv6 }),
            )
            // Probes every address concurrently and keeps the ones that answer.
            val working = coroutineScope {
                // Each probe turns any exception into null. coroutineScope waits for all probes,
                // so the slowest address bounds how long connect takes.
                candidates.map { connection ->
                    async {
                        try {
                            getJson<MediaContainerResponse>(http, "${connection.uri}/identity", identity.headers(token))
                            connection
                        } catch (e: Exception) {
                            null
                        }
                    }
                }.awaitAll().filterNotNull()
            }
            // The winner follows preference order, not the order in which answers arrived, so a
            // slower local address still beats a faster relay.
            val winner = candidates.firstOrNull { it in working }
                ?: throw IOException("Couldn't reach ${resource.name} at any of its ${candidates.size} addresses")
            // machineId comes from the resource's clientIdentifier, which reconnect later compares
            // against /identity.
            return PlexServer(resource.name, resource.clientIdentifier, winner.uri, token, identity)
        }
    }
}
