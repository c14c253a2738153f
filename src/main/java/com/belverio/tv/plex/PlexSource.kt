/*
 * Maps a Plex server's sections, listings and items onto the app's MediaSource contract and builds
 * PlayRequests for playback. Browsing calls forward to PlexServer and convert each PlexItem
 * through toItem, which flattens every media/part pair into a MediaFile whose ref is a PartRef
 * string. playRequest later parses that ref back, picks direct play or a transcode, and attaches a
 * reporter. Reporter callbacks return at once: timeline pings and transcode stops are launched on
 * one shared IO scope, and their failures are swallowed.
 */
package com.belverio.tv.plex

import com.belverio.tv.media.Item
import com.belverio.tv.media.ItemType
import com.belverio.tv.media.Letter
import com.belverio.tv.media.Library
import com.belverio.tv.media.LibraryKind
import com.belverio.tv.media.MediaFile
import com.belverio.tv.media.MediaSource
import com.belverio.tv.media.Page
import com.belverio.tv.player.Decoders
import com.belverio.tv.player.PlayRequest
import com.belverio.tv.player.PlaybackReporter
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Adapts [PlexServer] to the app's source-agnostic [MediaSource] contract.
 */
class PlexSource(val server: PlexServer) : MediaSource {

    override val name: String get() = server.name
    override val kind: String = "Plex"

    /** A Plex token authorises asset (thumbnail) fetches. */
    override val assetServerAuth: Map<String, String> get() = mapOf("X-Plex-Token" to server.token)

    /** Scope for fire-and-forget reporting (timeline pings, transcode stops). The
     * [PlaybackReporter] contract is synchronous, so these calls can't be suspending directly. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Only "movie" and "show" sections become libraries; mapNotNull drops every other section
     * type.
     */
    override suspend fun libraries(): List<Library> = server.sections().mapNotNull { s ->
        when (s.type) {
            "movie" -> Library(s.key, s.title, LibraryKind.MOVIES)
            "show" -> Library(s.key, s.title, LibraryKind.SHOWS)
            else -> null
        }
    }

    override suspend fun continueWatching(library: Library?): List<Item> =
        server.onDeck(library?.id).map { it.toItem() }

    override suspend fun recentlyAdded(library: Library?, size: Int): List<Item> =
        server.recentlyAdded(library?.id, size).map { it.toItem() }

    /**
     * Same server call as recentlyAdded, but it needs a library and passes an extra type filter.
     */
    override suspend fun recentEpisodes(library: Library, size: Int): List<Item> =
        server.recentlyAdded(library.id, size, type = "4").map { it.toItem() }

    override suspend fun letters(library: Library): List<Letter> =
        server.letters(library.id).map { Letter(it.key, it.title) }

    /**
     * Rebuilds a PlexLetter from the app Letter's key and title, reversing the mapping done in
     * letters.
     */
    override suspend fun byLetter(library: Library, letter: Letter): List<Item> =
        server.byLetter(library.id, PlexLetter(letter.key, letter.title)).map { it.toItem() }

    override suspend fun search(query: String): List<Item> =
        server.search(query).map { it.toItem() }

    override suspend fun children(item: Item): List<Item> =
        server.children(item.id).map { it.toItem() }

    override suspend fun allEpisodes(show: Item): List<Item> =
        server.allEpisodes(show.id).map { it.toItem() }

    override suspend fun showsTitled(library: Library, title: String): List<Item> =
        server.showsTitled(library.id, title).map { it.toItem() }

    override suspend fun item(id: String): Item? = server.item(id)?.toItem()

    override suspend fun extras(item: Item): List<Item> =
        server.extras(item.id).map { it.toItem() }

    override suspend fun moviesPage(library: Library, start: Int, size: Int): Page {
        val page = server.moviesPage(library.id, start, size)
        // The server's totalSize travels with the converted items, so a caller can tell whether
        // more items lie past start + size.
        return Page(page.metadata.map { it.toItem() }, page.totalSize)
    }

    override fun imageUrl(image: String, width: Int, height: Int): String =
        server.imageUrl(image, width, height)

    override fun imageHeaders(): Map<String, String> = server.authHeaders()

    override suspend fun playRequest(
        item: Item,
        file: MediaFile,
        startSeconds: Double,
        audio: Int?,
        subtitle: Int?,
        transcode: Boolean,
    ): PlayRequest {
        // The ref must be "int:int:key" as written by toItem; anything else makes parse throw
        // before any request is made.
        val ref = PartRef.parse(file.ref)
        // Transcode when forced or when no local decoder can play the file.
        if (transcode || !Decoders.canPlay(file.videoCodec, file.container)) {
            return transcodeRequest(item, ref, startSeconds, audio, subtitle)
        }
        // Ask Plex whether it agrees to direct play; the answer picks the form of the part URL.
        val session = UUID.randomUUID().toString()
        // A failed decision request counts as no decision, so playback still falls back to the
        // download form of the URL. Cancellation is rethrown so the calling coroutine still stops.
        val decision = try {
            server.directPlayDecision(item.id, ref.mediaIndex, ref.partIndex, session)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
        // A missing decision and a refusal both give download = true. The trailing lambda lets the
        // player switch this direct session to a transcode starting at a given seek position.
        val direct = decision?.directPlayOk == true
        return PlayRequest(
            url = server.partUrl(ref.key, download = !direct),
            headers = server.authHeaders() + ("X-Plex-Session-Identifier" to session),
            startSeconds = startSeconds,
            title = item.title,
            reporter = reporterFor(item, session),
            audioTrack = audio,
            subtitleTrack = subtitle,
            transcoded = false,
        ) { seek -> transcodeRequest(item, ref, seek, audio, subtitle) }
    }

    /**
     * A Plex transcode session starting at [startSeconds]. A picked [audio] or [subtitle] stream is
     * first written into Plex via [PlexServer.selectStreams] so the transcode uses it.
     */
    private suspend fun transcodeRequest(
        item: Item,
        ref: PartRef,
        startSeconds: Double,
        audio: Int?,
        subtitle: Int?,
    ): PlayRequest {
        // Each call gets its own session id, so a seek that restarts the transcode opens a new
        // session, and that reporter stops only its own session.
        val session = UUID.randomUUID().toString()
        // Make the picked streams the part's defaults before starting the transcode.
        if (audio != null || subtitle != null) {
            val plexItem = try {
                server.item(item.id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                null
            }
            // If the refetch failed or the indices no longer point at a part, the stream pick is
            // skipped and the transcode starts with the server's current streams.
            val part = plexItem?.media?.getOrNull(ref.mediaIndex)?.parts?.getOrNull(ref.partIndex)
            if (part != null) {
                try {
                    server.selectStreams(part, audio, subtitle)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    // A failed pick still transcodes with the server's current streams.
                }
            }
        }
        val url = server.transcodeUrl(item.id, ref.mediaIndex, ref.partIndex, session, startSeconds)
        val base = reporterFor(item, session)
        val auth = server.authHeaders() + ("X-Plex-Session-Identifier" to session)
        // subtitleTrack keeps only a value of 0; any other subtitle pick becomes null here, and
        // the audio pick is not passed on at all, both having gone through selectStreams.
        return PlayRequest(
            url = url,
            headers = auth,
            startSeconds = startSeconds,
            title = item.title,
            reporter = PlaybackReporter { state, posMs, durMs ->
                base.report(state, posMs, durMs)
                // The base reporter has already launched its timeline ping. Only a "stopped" state
                // also launches stopTranscode for this session.
                if (state == "stopped") scope.launch {
                    try {
                        server.stopTranscode(session)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        // Stopping the transcode is best effort.
                    }
                }
            },
            subtitleTrack = subtitle?.takeIf { it == 0 },
            transcoded = true,
        )
    }

    private fun reporterFor(item: Item, session: String): PlaybackReporter = PlaybackReporter { state, posMs, durMs ->
        val duration = if (durMs > 0) durMs else ((item.durationSeconds ?: 0.0) * 1000).toLong()
        // The scope has a SupervisorJob, so one failed launch does not cancel later reports, and
        // report never waits for the network.
        scope.launch {
            try {
                server.timeline(item.id, state, posMs, duration, session)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // Timeline reports are best effort.
            }
        }
    }

    /** Plex part refs encode "mediaIndex:partIndex:key" so playRequest can build the stream URL. */
    private data class PartRef(val mediaIndex: Int, val partIndex: Int, val key: String) {
        /**
         * toString and parse round-trip. Media 0, part 1, key "/p/12" gives "0:1:/p/12" and parses
         * back to the same three fields.
         */
        override fun toString(): String = "$mediaIndex:$partIndex:$key"
        companion object {
            fun parse(ref: String): PartRef {
                // limit = 3 keeps any further colons inside the key, so "0:0:a:b" yields key
                // "a:b".
                val parts = ref.split(':', limit = 3)
                return PartRef(parts[0].toInt(), parts[1].toInt(), parts[2])
            }
        }
    }

    /**
     * Times are converted from server units: duration and viewOffset in ms become seconds
     * (viewOffset 90500 → 90.5), and lastViewedAt in seconds becomes ms. A null viewCount means
     * unwatched. Episodes and every non-season type take seasonNumber from parentIndex. Files
     * number media and parts in order, so two parts in media 0 and one in media 1 give refs
     * "0:0:…", "0:1:…" and "1:0:…". A part without a container uses its media's container.
     */
    private fun PlexItem.toItem(): Item = Item(
        id = ratingKey,
        type = when (type) {
            "movie" -> ItemType.MOVIE
            "show" -> ItemType.SHOW
            "season" -> ItemType.SEASON
            "episode" -> ItemType.EPISODE
            else -> ItemType.OTHER
        },
        title = title,
        year = year,
        showId = grandparentRatingKey,
        showTitle = grandparentTitle,
        seasonNumber = when {
            type == "season" -> index      // a season carries its season number in `index`
            type == "episode" -> parentIndex
            else -> parentIndex
        },
        episodeNumber = if (type == "episode") index else null,
        image = thumb,
        showImage = grandparentThumb,
        durationSeconds = duration?.let { it / 1000.0 },
        resumeSeconds = (viewOffset ?: 0L) / 1000.0,
        watched = (viewCount ?: 0) > 0,
        lastPlayedMs = lastViewedAt?.let { it * 1000L },
        files = media.flatMapIndexed { mi, m ->
            m.parts.mapIndexed { pi, p ->
                MediaFile(PartRef(mi, pi, p.key).toString(), p.file, m.videoCodec, p.container ?: m.container)
            }
        },
    )
}
