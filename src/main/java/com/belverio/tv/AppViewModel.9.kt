package com.belverio.tv

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belverio.tv.media.Item
import com.belverio.tv.media.ItemType
import com.belverio.tv.media.MediaSource
import com.belverio.tv.media.filesOf
import com.belverio.tv.menu.LastStop
import com.belverio.tv.menu.MenuMatcher
import com.belverio.tv.store.KeptSession
import com.belverio.tv.store.Settings
import com.belverio.tv.store.Stop
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.serialization.json.JsonObject

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val settings = Settings(application)
    private var source: MediaSource? = null

    private val _screen = MutableStateFlow<Screen>(
        when {
            settings.setupDone -> Screen.Loading
            else -> Screen.Setup
        },
    )

    /** Key of the tile last opened, so focus can go back to it. */
    private var returnFocusKey: String? = null

    /** When playback of each item last started, by item id. */
    private val playStartedAt = HashMap<String, Long>()

    fun open(tile: Tile): Job = viewModelScope.launch {
        returnFocusKey = tile.key
        // A manifest still being prepared: wait up to 30 seconds for its ready tile, then open that.
        if (tile is Tile.Manifest && tile.pending) {
            // If the ready tile does not appear within 30 seconds, nothing opens. The focus key
            // set above is still kept.
            val ready = withTimeoutOrNull(30_000L) {
                _screen.mapNotNull { screen ->
                    (screen as? Screen.Home)?.tiles?.firstOrNull {
                        it.key == tile.key && !(it is Tile.Manifest && it.pending)
                    }
                }.first()
            } ?: return@launch
            // The ready tile is no longer pending, so this nested open goes straight to the branch
            // below. Joining makes this job finish only after the nested one has finished.
            open(ready).join()
            return@launch
        }
        when (tile) {
            is Tile.Manifest -> openManifest(tile)
            is Tile.Media -> when (tile.item.type) {
                ItemType.SHOW -> openShow(tile.item)
                ItemType.MOVIE ->
                    if (tile.menu != null) openMovieMenu(tile.item, tile.menu) else playFromLibrary(tile.item)
                else -> playFromLibrary(tile.item)
            }
        }
    }

    private suspend fun openMovieMenu(movie: Item, entry: com.belverio.tv.assets.CatalogEntry) {
        val src = source ?: return

        // Ask the server for the full item; the tile's copy is the fallback.
        val item = try {
            // CancellationException is rethrown so that cancelling the coroutine still stops it.
            // Catching Throwable alone would swallow the cancellation and carry on.
            src.item(movie.id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        } ?: movie

        // The film's files together with its extras; a failed extras lookup counts as none.
        val extras = try {
            src.extras(movie)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            emptyList()
        }
        // The film comes first, then its extras.
        val files = filesOf(listOf(item) + extras)

        val matched = MenuMatcher.resolveMedia(entry, files)

        openAsking(item.title, entry, matched, item, MenuMatcher.resolveAngles(entry, files))
    }

    private fun openAsking(
        title: String,
        entry: com.belverio.tv.assets.CatalogEntry,
        media: Map<String, com.belverio.tv.media.Playable>,
        film: Item?,
        angles: Map<String, List<com.belverio.tv.media.Playable>> = emptyMap(),
    ) {
        // One entry per distinct item, each keeping the catalogue slot it came from.
        val resumes = media.entries.distinctBy { it.value.item.id }.map { (mediaId, playable) ->
            val pre = resumePointOf(playable.item)
            val slot = entry.media.firstOrNull { it.id == mediaId }
            Resume(
                mediaId = mediaId,
                item = playable.item,
                position = pre.position,
                label = slot?.label ?: playable.item.title,
                audio = pre.audio,
                subtitle = pre.subtitle,
                playedAtMs = pre.atMs,
            )
        }

        // The version of the film being opened, if the menu lists it.
        val asked = film?.let { f -> resumes.firstOrNull { it.item.id == f.id } }

        // At most four: the opened film first, then the other versions with a position,
        // most recently played first.
        val offered = buildList {
            // Identity comparison excludes the exact Resume object picked as `asked`, even if
            // another entry carries the same data.
            val others = resumes.filter { it !== asked && it.position > 0.0 }
                .sortedByDescending { it.playedAtMs }
            // The opened film goes first even at position zero, as long as some other version has
            // a position. A lone film with no position is left out.
            if (asked != null && (asked.position > 0.0 || others.isNotEmpty())) add(asked)
            addAll(others)
        }.take(4)

        // The most recently played of the offered versions that has a position.
        val latest = offered.filter { it.position > 0.0 }.maxByOrNull { it.playedAtMs }
        val lastStop = latest?.let { LastStop(it.mediaId, it.position) }

        val kept = settings.sessionOf(sessionKey(entry))
        val session = kept?.let { menuSession(it.session, lastStop) }
        val open = OpenMenu(title, entry, media, lastStop, angles, kept, session)

        // Nothing to resume: open the menu directly.
        go(
            when {
                // `latest` is null only when no offered version has a position. That also covers
                // the case where `offered` is empty.
                latest == null -> Screen.Menu(open)
                else -> Screen.ResumeAsk(open, offered, asked != null && offered.singleOrNull() === asked)
            },
        )
    }

    /**
     * Where to resume an item: our own stop record unless the server saw a newer play,
     * otherwise the server's position.
     */
    private fun resumePointOf(item: Item): Stop {
        val mine = settings.stopOf(stopKey(item))
        val pre = if (mine == null || changedElsewhere(item, mine)) {
            // The server's own position, with the default audio and subtitle tracks.
            Stop(item.resumeSeconds, audio = 1, subtitle = 0, atMs = item.lastPlayedMs ?: 0)
        } else {
            // The remembered tracks, or the defaults where none were remembered.
            mine.copy(audio = mine.audio ?: 1, subtitle = mine.subtitle ?: 0)
        }
        return pre
    }

    /**
     * True when the server saw a play more than a minute after our own record was last
     * written or touched.
     */
    private fun changedElsewhere(item: Item, mine: Stop): Boolean {
        // With no server play time, the comparison is against zero, so the record is never treated
        // as changed elsewhere.
        val elsewhere = item.lastPlayedMs ?: 0L
        // A minute of grace rather than a strict comparison.
        return elsewhere > maxOf(mine.atMs, mine.touchedAtMs) + 60_000L
    }

    /**
     * Marks the start of playback: touches our own stop record if it is still current,
     * otherwise takes the server's position or drops the stale record.
     */
    private fun touchStop(item: Item) {
        val key = stopKey(item)
        // Remember when playback of this item started.
        val now = System.currentTimeMillis()
        playStartedAt[item.id] = now
        val mine = settings.stopOf(key)
        if (mine == null || changedElsewhere(item, mine)) {
            when {
                // The server has a position, so keep that one.
                item.resumeSeconds > 0.0 ->
                    settings.rememberStop(key, Stop(item.resumeSeconds, 1, 0, item.lastPlayedMs ?: now, touchedAtMs = now))
                // The record is stale and the server has no position, so it is dropped. When no
                // record exists, nothing is written.
                mine != null -> settings.forgetStop(key)
            }
            return
        }
        settings.rememberStop(key, mine.copy(touchedAtMs = now))
    }

    /**
     * Stops are keyed per server. Without a server id, every item shares the "server" prefix.
     */
    private fun stopKey(item: Item): String = "${currentServerId() ?: "server"}|${item.id}"

    private fun currentServerId(): String? = when {
        settings.sourceKind == "jellyfin" -> settings.jellyfin?.serverId
        else -> settings.serverId
    }

    fun resumeChosen(resume: Resume?) {
        // This has no effect unless the resume prompt is the current screen.
        val ask = _screen.value as? Screen.ResumeAsk ?: return
        val kept = ask.open.kept
        // When a menu session was kept, the resume is handed to the menu instead of starting
        // playback directly.
        if (resume != null && kept != null) {
            _screen.value = Screen.Menu(ask.open.copy(menuSession = resumeSession(kept.session, resume), resumed = true))
            return
        }
        when {
            resume != null -> play(resume.item, resume.position, audio = resume.audio, subtitle = resume.subtitle)
            else -> _screen.value = Screen.Menu(ask.open)
        }
    }

    private fun sessionKey(entry: com.belverio.tv.assets.CatalogEntry): String {
        val server = currentServerId() ?: "server"
        return "$server|${entry.id}"
    }

    fun rememberSession(open: OpenMenu, version: String, session: JsonObject) {
        settings.rememberSession(sessionKey(open.entry), KeptSession(version, session, System.currentTimeMillis()))
    }
}
