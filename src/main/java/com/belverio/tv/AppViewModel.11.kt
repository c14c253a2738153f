package com.belverio.tv

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belverio.tv.assets.menuName
import com.belverio.tv.media.Item
import com.belverio.tv.media.MediaSource
import com.belverio.tv.media.filesOf
import com.belverio.tv.menu.MenuMatcher
import com.belverio.tv.store.Settings
import com.belverio.tv.store.Stop
import java.util.HashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel(app: Application) : AndroidViewModel(app) {
    // The media source titles are read from, if one is set.
    var source: MediaSource? = null

    internal val settings = Settings(app)

    private val _screen = MutableStateFlow<Screen>(Screen.Home)

    /** When each title started playing, by id. */
    private val playStartedAt = HashMap<String, Long>()

    /** The title played directly off the library, whose stop to remember. */
    private var playingDirect: Triple<Item, Int?, Int?>? = null

    /**
     * A manifest row: gather its show's episodes and extras, map the entry to
     * their files, and open the menu.
     */
    private suspend fun openManifest(tile: Tile.Manifest) {
        val src = source ?: return
        val show = tile.show
        val episodes = show?.let {
            // Cancellation is rethrown so the coroutine still stops; any other failure just leaves
            // this list empty and the menu opens anyway.
            runCatching { src.allEpisodes(it) }
                .onFailure { e -> if (e is CancellationException) throw e }
                .getOrDefault(emptyList())
        } ?: emptyList()
        val extras = show?.let {
            runCatching { src.extras(it) }
                .onFailure { e -> if (e is CancellationException) throw e }
                .getOrDefault(emptyList())
        } ?: emptyList()
        val files = filesOf(episodes + extras)
        openAsking(menuName(tile.entry, show?.title ?: "Menu"), tile.entry,
            MenuMatcher.resolveMedia(tile.entry, files),
            null, MenuMatcher.resolveAngles(tile.entry, files))
    }

    /**
     * Play [item] from [startSeconds]. An item without files is fetched again
     * whole first. Returns the launched job.
     */
    fun play(
        item: Item,
        startSeconds: Double,
        audio: Int? = null,
        subtitle: Int? = null,
    ): Job = viewModelScope.launch {
        val src = source ?: return@launch
        // Refetch only when the item has no files; if the fetch fails, the item as passed is used.
        val whole = if (item.files.isEmpty()) runCatching { src.item(item.id) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull() ?: item else item
        // With no file, playingDirect stays as it was, so no stop is tied to this item.
        val file = whole.files.firstOrNull() ?: return@launch
        // Remember the direct play so its stop can be recorded when it ends.
        playingDirect = Triple(whole, audio, subtitle)
        touchStop(whole)
        val send = runCatching { src.playRequest(whole, file, startSeconds, audio, subtitle) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrElse {
                _screen.value = Screen.Failed("Couldn't play ${item.title}: ${it.message}")
                return@launch
            }
        go(Screen.Play(send))
    }

    /**
     * Begin a library item: the recorded stop if one stands and nothing played
     * it elsewhere since, else its server-side resume offer. The pick carries
     * its recorded tracks so the player opens on them at the saved moment.
     */
    private fun playFromLibrary(item: Item) {
        settings.stopOf(stopKey(item))
            ?.takeUnless { changedElsewhere(item, it) }
            ?.let {
                play(item, it.position, it.audio, it.subtitle)
                // Returns from playFromLibrary, so the server resume offer is not also played.
                return
            }
        play(item, item.resumeSeconds)
    }

    /**
     * Leave the player after a direct play, remembering where it stood:
     * [position] is the last moment carried back, [ended] whether the title
     * reached its end. Ended clears the stop; otherwise a meaningful position
     * is saved.
     */
    fun playFinished(position: Double?, ended: Boolean) {
        playingDirect?.let { (item, audio, subtitle) -> recordStop(item, position, ended, audio, subtitle) }
        // Cleared after recording, so later directProgress calls cannot overwrite the stop just
        // written.
        playingDirect = null
        back()
    }

    /** Remember progress of the direct play without leaving the player. */
    fun directProgress(position: Double) {
        playingDirect?.let { (item, audio, subtitle) -> recordStop(item, position, false, audio, subtitle) }
    }

    /** Record the stop for [mediaId] within an open [menu]. */
    fun menuTitleFinished(menu: OpenMenu, mediaId: String, position: Double?, ended: Boolean, audio: Int?, subtitle: Int?) {
        // A mediaId not in the menu records nothing.
        menu.media[mediaId]?.let { file -> recordStop(file.item, position, ended, audio, subtitle) }
    }

    private fun recordStop(item: Item, position: Double?, finished: Boolean, audio: Int?, subtitle: Int?) {
        val key = stopKey(item)
        val now = System.currentTimeMillis()
        // An ended title clears its stop whatever the position, before the position checks run.
        if (finished) {
            settings.forgetStop(key)
            return
        }
        // A null position or one under five seconds leaves any earlier stop as it was.
        if (position == null || position < 5) return
        // Save only once the title has been playing for at least ten seconds.
        val started = playStartedAt[item.id] ?: now
        if (now - started < 10_000) return
        settings.rememberStop(key, Stop(position, audio, subtitle, now, now))
    }

}
