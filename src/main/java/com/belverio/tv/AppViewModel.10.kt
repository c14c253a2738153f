package com.belverio.tv

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belverio.tv.assets.menuOrder
import com.belverio.tv.media.Item
import com.belverio.tv.media.ItemType
import com.belverio.tv.media.MediaSource
import com.belverio.tv.menu.MenuIndex
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    /** Active media source; null until one is set. */
    var source: MediaSource? = null
        private set

    /**
     * This must be set before openShow reaches the manifest lookup, or that access throws.
     */
    private lateinit var menuIndex: MenuIndex

    private val _screen = MutableStateFlow<Screen>(Screen.Loading)

    private suspend fun openShow(show: Item) {
        val src = source ?: return
        val seasons = try {
            src.children(show)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            emptyList()
        }
        // Default to a real season (number > 0), else the first child.
        val defaultSeason =
            seasons.firstOrNull { it.type == ItemType.SEASON && (it.seasonNumber ?: 0) > 0 }
                ?: seasons.firstOrNull()
        val episodes = defaultSeason?.let { season ->
            try {
                src.children(season)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                emptyList()
            }
        } ?: emptyList()

        // The show is displayed as soon as seasons and episodes load, with no extras, so it does
        // not wait for the slower manifest lookup.
        go(Screen.Show(ShowState(show, seasons, defaultSeason, episodes, emptyList())))

        // Then: episode files -> manifest tiles.
        val allEps = try {
            src.allEpisodes(show)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            emptyList()
        }
        val keys = allEps
            .flatMap { it.files }
            .mapNotNull { it.path }
        // Several files can map to one manifest; distinct keeps one tile each.
        val manifests = keys.flatMap { menuIndex.manifestsFor(it) }
            .distinct()
            .sortedWith(menuOrder)
        val extras = manifests.map { Tile.Manifest(it, show) }
        // Fetching episodes suspends, so the user may have left or opened another show by now;
        // extras are applied only if the same show is still on screen.
        val cur = _screen.value as? Screen.Show
        if (cur != null && cur.state.show.id == show.id) {
            _screen.value = Screen.Show(cur.state.copy(extras = extras))
        }
    }

    fun selectSeason(season: Item) = viewModelScope.launch {
        val src = source ?: return@launch
        val cur = (_screen.value as? Screen.Show)?.state ?: return@launch
        val episodes = try {
            src.children(season)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            emptyList()
        }
        _screen.value = Screen.Show(cur.copy(season = season, episodes = episodes))
    }

    /** Launches an empty coroutine; [title] is not used. */
    fun debugOpenShow(title: String): Job = viewModelScope.launch {
    }

}
