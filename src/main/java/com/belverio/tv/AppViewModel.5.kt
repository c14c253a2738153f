package com.belverio.tv

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belverio.tv.assets.menuOrder
import com.belverio.tv.media.Item
import com.belverio.tv.media.Letter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val _rows = MutableStateFlow<Map<String, List<TileRow>>>(emptyMap())

    /**
     * Tile rows per [BrowseTab] id. The Menus tab is built progressively.
     */
    val rows: StateFlow<Map<String, List<TileRow>>> = _rows

    /**
     * Per-"Libraries" id state: the selected letter and its filtered tiles.
     */
    private val _letters = MutableStateFlow<Map<String, LetterState>>(emptyMap())

    /**
     * Search results for the most recent query.
     */
    private val _searchResults = MutableStateFlow<List<Tile>>(emptyList())

    /**
     * Selects a letter filter for [tab] and loads its matching [Item]s.
     */
    fun selectLetter(tab: BrowseTab.Libraries, letter: Letter): Job {
        return viewModelScope.launch {
            val s = source ?: return@launch
            // Clears the old tiles when the letter is recorded, so the previous letter's tiles are
            // not shown while this load runs.
            _letters.update { it + (tab.id to (it[tab.id] ?: LetterState()).copy(letter = letter, tiles = emptyList())) }
            val items = try {
                Result.success(s.byLetter(tab.library, letter))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure<List<Item>>(e)
            }.getOrDefault(emptyList())
            _letters.update { it + (tab.id to (it[tab.id] ?: LetterState()).copy(letter = letter, tiles = items.map { i -> tile(i) })) }
        }
    }

    fun search(query: String): Job {
        return viewModelScope.launch {
            val s = source ?: return@launch
            // A blank query clears the results without calling the source.
            if (query.isBlank()) {
                _searchResults.value = emptyList()
                return@launch
            }
            val results = try {
                Result.success(s.search(query))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure<List<Item>>(e)
            }.getOrDefault(emptyList())
            _searchResults.value = results.map { tile(it) }
        }
    }

    private suspend fun loadMenusTab() {
        // Returns only after the two child loads and the title lookup have all finished.
        coroutineScope {
            val s = source ?: return@coroutineScope
            val menus = catalog.filter { it.valid && it.hasMenus }.sortedWith(menuOrder)
            // Build the three rows progressively; Continue/Recently Added fill in as those loads land.
            val tileCache = HashMap<String, Tile>()
            var continueRow: List<Tile> = emptyList()
            var recentRow: List<Tile> = emptyList()
            fun publish() {
                // Tiles follow the sorted menu order. A menu with no cached tile yet shows a
                // placeholder with fetching set.
                val catalogTiles = menus.map { tileCache[it.id] ?: Tile.Manifest(it, null, fetching = true) }
                _rows.update { it + (BrowseTab.Menus.id to listOf(
                    TileRow("Menus", catalogTiles),
                    TileRow("Continue Watching", continueRow),
                    TileRow("Recently Added", recentRow),
                ).filter { row -> row.tiles.isNotEmpty() }) }
            }
            // The first publish shows only placeholders, before any load has finished.
            publish()
            // Launched as children of this scope so cancelling the loader also cancels these loads.
            launch {
                continueRow = loadContinueWatching(s, menus, tileCache)
                publish()
            }
            launch {
                recentRow = loadRecentlyAdded(s, menus, tileCache)
                publish()
            }
            val startedAt = System.currentTimeMillis()
            findCatalogTitles(menus) { id, tile ->
                tileCache[id] = tile
                publish()
            }
        }
    }
}
