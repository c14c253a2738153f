/*
 * Jetpack Compose screens for a TV client: a tabbed browse screen with tile rows, an A–Z letter
 * grid, a search tab and a menu-server address editor, plus a show screen listing menus, seasons
 * and episodes. Every screen reads StateFlows from AppViewModel through
 * collectAsStateWithLifecycle and reports user actions back through view-model calls such as
 * loadTab, open, selectLetter, search and useAssetServer. TileCard draws every tile, whether it
 * sits in a row, a seven-wide grid line or the search results. Two FocusRequesters, together with
 * vm.returnFocusKey, let BrowseScreen put focus back on the tile the user last opened.
 */
package com.belverio.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Button
import androidx.tv.material3.Card
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Tab
import androidx.tv.material3.TabRow
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import coil3.network.httpHeaders
import coil3.network.NetworkHeaders
import coil3.request.ImageRequest
import com.belverio.tv.AppViewModel
import com.belverio.tv.BrowseTab
import com.belverio.tv.LetterState
import com.belverio.tv.ShowState
import com.belverio.tv.Tile
import com.belverio.tv.TileRow
import com.belverio.tv.assets.place
import com.belverio.tv.media.Item
import com.belverio.tv.media.ItemType
import com.belverio.tv.media.Letter
import kotlinx.coroutines.delay

/**
 * Gold fills the MENU badge and colours the selected letter in the A–Z strip.
 */
internal val Gold = Color(0xFFFFCF6A)
/**
 * Card height is derived from this width at 1.5×, so a poster is 132 × 198 dp.
 */
private val PosterWidth = 132.dp

// ── Browse ───────────────────────────────────────────────────────────────────

@Composable
fun BrowseScreen(vm: AppViewModel) {
    val tabs by vm.tabs.collectAsStateWithLifecycle()
    val rows by vm.rows.collectAsStateWithLifecycle()
    val letters by vm.letters.collectAsStateWithLifecycle()
    val menuSource by vm.menuSource.collectAsStateWithLifecycle()

    // Saved across recreation. It is set only by tab focus, so moving the D-pad along the TabRow
    // switches tabs.
    var selectedIndex by rememberSaveable { mutableIntStateOf(0) }
    var menuOpen by remember { mutableStateOf(false) }

    // getOrNull yields null while the tab list is empty or shorter than the saved index, and a
    // null tab renders nothing below the status line.
    val tab = tabs.getOrNull(selectedIndex)
    // Keyed on the tab, so loadTab runs again each time a different tab is selected.
    LaunchedEffect(tab) { tab?.let { vm.loadTab(it) } }

    // Initial focus on the Menus tab: return to the tile that was opened from,
    // falling back to the first tile of the first row.
    val firstTileFocus = remember { FocusRequester() } // Menus row first tile (initial)
    // Attached only to the tile whose key equals vm.returnFocusKey, in whichever row that tile
    // appears.
    val tileFocus = remember { FocusRequester() }      // last opened tile (restore target)
    // Set only after a focus request succeeds, so a failed attempt is retried the next time the
    // Menus rows go from empty to loaded.
    var focusedOnce by rememberSaveable { mutableStateOf(false) }
    val menusRow = rows[BrowseTab.Menus.id]
    val menusLoaded = !menusRow.isNullOrEmpty()
    // Keyed on the loaded flag, so this runs when the Menus rows first gain tiles, not on every
    // change to their contents.
    LaunchedEffect(menusLoaded) {
        if (menusLoaded && !focusedOnce && tab == BrowseTab.Menus) {
            // Waits briefly so the lazy rows can compose and attach the requesters; requesting
            // focus through an unattached FocusRequester throws, and runCatching turns that into a
            // failed result.
            delay(100)
            val key = vm.returnFocusKey
            // The restore target counts only if some Menus row still holds a tile with that key;
            // otherwise tileFocus is attached to nothing.
            val cameBack = key != null && rows[BrowseTab.Menus.id]?.any { r ->
                r.tiles.any { it.key == key }
            } == true
            // Short-circuit order: the restore target is tried first, and the first tile of the
            // first row is used only if that fails or was not applicable.
            val ok = (cameBack && runCatching { tileFocus.requestFocus() }.isSuccess) ||
                runCatching { firstTileFocus.requestFocus() }.isSuccess
            focusedOnce = ok
        }
    }

    Column(Modifier.fillMaxSize().padding(start = 40.dp, top = 20.dp, end = 40.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TabRow(selectedTabIndex = selectedIndex, modifier = Modifier.weight(1f)) {
                tabs.forEachIndexed { i, t ->
                    Tab(selected = i == selectedIndex, onFocus = { selectedIndex = i }) {
                        Text(t.title, modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp))
                    }
                }
            }
            // Toggles the inline editor; the label shows which way the next press goes.
            Button(onClick = { menuOpen = !menuOpen }) { Text(if (menuOpen) "Close" else "Menu server") }
            Spacer(Modifier.width(8.dp))
            Button(onClick = { vm.signOut() }) { Text("Sign out") }
        }

        // Menu-source status.
        Text(menuSource.status,
            modifier = Modifier.padding(top = 6.dp, bottom = 4.dp),
            color = Color.Gray, style = MaterialTheme.typography.bodySmall)

        if (menuOpen) {
            // Saving closes the editor before handing the address, possibly null, to the view
            // model.
            AssetServerEditor(menuSource.url, onCancel = { menuOpen = false }) { newUrl -> menuOpen = false; vm.useAssetServer(newUrl) }
        }

        // Search has its own layout, a null tab shows nothing, and every other tab uses the shared
        // row/grid list below.
        when (tab) {
            is BrowseTab.Search -> SearchTab(vm)
            null -> {}
            else -> {
                val rowList = rows[tab.id]
                val letterState = letters[tab.id]
                LazyColumn(
                    contentPadding = PaddingValues(bottom = 48.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // A null entry means the tab has not loaded yet; an empty list shows no
                    // placeholder.
                    if (rowList == null) item { Text("Loading…", color = Color.Gray) }
                    val loaded = rowList ?: emptyList()
                    // Row titles act as lazy keys, so they must be unique within one tab's rows.
                    items(loaded, key = { "row:${it.title}" }) { row ->
                        // The first row carries the initial focus target; every row can carry the restore target.
                        TileRowView(
                            vm, row,
                            firstFocus = if (row === rowList?.firstOrNull()) firstTileFocus else null,
                            returnFocus = tileFocus,
                        )
                    }
                    // Shown on the Menus tab only after loading finishes and no row is titled
                    // "Menus".
                    if (tab is BrowseTab.Menus && rowList != null && rowList.none { it.title == "Menus" }) {
                        item { Text("No loose pairs or manifests here.", color = Color.Gray) }
                    }
                    // Libraries: A–Z jump rail + letter grid.
                    if (tab is BrowseTab.Libraries && letterState != null) {
                        item(key = "letters") {
                            Column {
                                Text("Browse A–Z", modifier = Modifier.padding(vertical = 8.dp), style = MaterialTheme.typography.titleMedium)
                                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                    items(letterState.letters, key = { it.key }) { l -> LetterButton(l, letterState, vm, tab) }
                                }
                            }
                        }
                        val grid = letterState.tiles
                        // Splits the grid into lines of seven, e.g. 16 tiles become lines of 7, 7
                        // and 2. chunked never yields an empty chunk, so first() is always safe,
                        // and the line key is unique as long as tile keys are.
                        items(grid.chunked(7), key = { "grid:${it.first().key}" }) { row -> TileChunk(row, vm) }
                    }
                }
            }
        }
    }
}

/**
 * Draws a titled horizontal strip of tiles and can attach the initial-focus and return-focus
 * requesters to particular cards.
 */
@Composable
fun TileRowView(
    vm: AppViewModel,
    row: TileRow,
    firstFocus: FocusRequester? = null,
    returnFocus: FocusRequester? = null,
) {
    Column {
        Text(row.title, modifier = Modifier.padding(vertical = 8.dp), style = MaterialTheme.typography.titleMedium)
        LazyRow(
            contentPadding = PaddingValues(end = 32.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Tile keys act as lazy keys and must be unique within the row.
            items(row.tiles, key = { it.key }) { tile ->
                var mod: Modifier = Modifier
                // Identity check, so only the row's first tile object receives the initial-focus
                // requester.
                if (firstFocus != null && tile === row.tiles.first()) mod = mod.focusRequester(firstFocus)
                // Matched by key rather than identity, so the restore target survives the row
                // being rebuilt with new tile objects; one tile can carry both requesters.
                if (returnFocus != null && tile.key == vm.returnFocusKey) mod = mod.focusRequester(returnFocus)
                TileCard(vm, tile, mod)
            }
        }
    }
}

/**
 * Draws a poster card with a text caption beneath it and calls vm.open when clicked. Media tiles
 * and manifest tiles are first reduced to a title, subtitle, image and menu flag.
 */
@Composable
fun TileCard(vm: AppViewModel, tile: Tile, modifier: Modifier = Modifier) {
    // Resolve title/subtitle/image/menu-flag once; covers media and manifest tiles.
    val (title, subtitle, image, menu) = when (tile) {
        is Tile.Media -> {
            val item = tile.item
            // An episode shows its show's title and image, falling back to its own. Its subtitle
            // reads like "S2 · E5  Pilot", with missing numbers shown as 0; other items show the
            // year, or nothing.
            val isEp = item.type == ItemType.EPISODE
            TileCardModel(
                (if (isEp) item.showTitle else null) ?: item.title,
                if (isEp) "S${item.seasonNumber ?: 0} · E${item.episodeNumber ?: 0}  ${item.title}" else (item.year?.toString() ?: ""),
                (if (isEp) item.showImage else null) ?: item.image,
                tile.menu != null,
            )
        }
        is Tile.Manifest -> {
            val cat = tile.entry.title
            val name = cat?.name ?: "Menu"
            // While a manifest is pending, its year and place are joined, e.g. 1999 and "Disc 1"
            // give "1999 · Disc 1"; with neither present the subtitle is empty and hidden.
            val sub = if (tile.pending) {
                listOfNotNull(tile.entry.title?.year?.toString(),
                              tile.entry.place.takeIf { it.isNotEmpty() })
                    .joinToString(" · ")
            } else manifestLabel(tile)
            // Manifest tiles always show the MENU badge, and they take their poster from the
            // associated show when there is one.
            TileCardModel(name, sub, tile.show?.image, true)
        }
    }
    Column(Modifier.width(PosterWidth)) {
        // The caller's modifier goes on the Card because the Card is the focusable element the
        // requesters must target.
        Card(onClick = { vm.open(tile) }, modifier = modifier) {
            Box(
                modifier = Modifier.width(PosterWidth).height(PosterWidth * 1.5f).background(Color(0xFF222222)),
            ) {
                // Requests 264 × 396 pixels, twice the poster's dp size. A null URL leaves the
                // grey box with the title centred in it.
                val url = vm.imageUrl(image, 264, 396)
                if (url != null) {
                    // Attach the view model's image headers to the request.
                    val ctx = LocalContext.current
                    // Headers are copied into a fresh Coil request on each composition, so the
                    // image loader always sends the view model's current headers.
                    val hb = NetworkHeaders.Builder()
                    vm.imageHeaders().forEach { (k, v) -> hb[k] = v }
                    val req = ImageRequest.Builder(ctx)
                        .data(url)
                        .httpHeaders(hb.build())
                        .build()
                    AsyncImage(
                        model = req,
                        contentDescription = title,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Text(title, modifier = Modifier.align(Alignment.Center).padding(8.dp))
                }
                if (menu) MenuBadge(Modifier.align(Alignment.TopEnd).padding(5.dp))
            }
        }
        Text(title, modifier = Modifier.padding(top = 4.dp), style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // An empty subtitle takes no line at all, so captions differ in height.
        if (subtitle.isNotEmpty()) {
            Text(subtitle, color = Color.Gray, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * Prefers the entry's place. Otherwise it takes the file name without either manifest suffix, and
 * uses the parent folder instead when that name matches the title. For example,
 * "Extras/Bonus.ovmz" with title "Alien" gives "Bonus", while "Alien/Alien.ovmz" with title
 * "Alien" gives "Alien" from the folder. A one-segment path whose name matches the title gives "".
 */
private fun manifestLabel(m: Tile.Manifest): String {
    val place = m.entry.place.takeIf { it.isNotEmpty() }
    if (place != null) return place
    val parts = m.entry.path.split('/')
    val fname = parts.last().removeSuffix(".openvideomenu.json").removeSuffix(".ovmz")
    val parent = parts.getOrNull(parts.size - 2) ?: ""
    return if (fname.equals(m.entry.title?.name, ignoreCase = true)) parent else fname
}

@Composable
fun MenuBadge(modifier: Modifier = Modifier) {
    Text("MENU",
        modifier = modifier.background(Gold, RoundedCornerShape(4.dp)).padding(horizontal = 5.dp, vertical = 1.dp),
        style = MaterialTheme.typography.labelSmall.copy(color = Color.Black, fontSize = 9.sp, fontWeight = FontWeight.Bold),
    )
}

/**
 * The query text survives recreation, but a search runs only when the keyboard's search action
 * fires, not on every keystroke. Results are laid out seven per line, like the letter grid.
 */
@Composable
private fun SearchTab(vm: AppViewModel) {
    val results by vm.searchResults.collectAsStateWithLifecycle()
    var q by rememberSaveable { mutableStateOf("") }
    Column {
        BasicTextField(
            value = q, onValueChange = { q = it },
            modifier = Modifier.padding(vertical = 12.dp),
            textStyle = TextStyle(color = Color.White, fontSize = 22.sp),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { vm.search(q) }),
            singleLine = true,
            decorationBox = { inner ->
                Box(Modifier.width(520.dp).background(Color(0xFF333333), RoundedCornerShape(6.dp)).padding(12.dp)) {
                    // Placeholder drawn under the field while the query is empty.
                    if (q.isEmpty()) Text("Search titles…", color = Color.Gray)
                    inner()
                }
            },
        )
        LazyColumn {
            items(results.chunked(7), key = { "s:${it.first().key}" }) { row -> TileChunk(row, vm) }
        }
    }
}

/**
 * An inline text field for the menu-server address. The text is seeded from current once and kept
 * while the editor stays composed, so later changes to current do not overwrite what the user
 * typed.
 */
@Composable
fun AssetServerEditor(current: String?, onCancel: () -> Unit, onDone: (String?) -> Unit) {
    var text by remember { mutableStateOf(current ?: "") }
    Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("Menu server address:")
        BasicTextField(
            value = text, onValueChange = { text = it },
            modifier = Modifier
                .width(360.dp)
                .background(Color(0xFF333333), RoundedCornerShape(6.dp))
                .padding(10.dp),
            textStyle = TextStyle(color = Color.White, fontSize = 20.sp),
            singleLine = true,
        )
        // A blank address is reported as null, which clears the saved server; Cancel leaves it as
        // it is.
        Button(onClick = { onDone(if (text.isBlank()) null else text) }) { Text("Save") }
        // Cancel only hides the editor; the typed text is dropped with it.
        Button(onClick = onCancel) { Text("Cancel") }
    }
}

// ── Show ─────────────────────────────────────────────────────────────────────

@Composable
fun ShowScreen(vm: AppViewModel, state: ShowState) {
    // The show title and year sit above one lazy list holding the menus row, the season strip and
    // the episode list.
    Column(Modifier.fillMaxSize().padding(horizontal = 48.dp, vertical = 24.dp)) {
        Text(state.show.title, style = MaterialTheme.typography.headlineMedium)
        if (state.show.year != null) Text("${state.show.year}", color = Color.Gray)
        LazyColumn(contentPadding = PaddingValues(bottom = 48.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The Menus row is omitted entirely when the show has no manifests. It gets no focus
            // requesters, so nothing here restores focus.
            if (state.manifests.isNotEmpty()) item(key = "menus") {
                TileRowView(vm, TileRow("Menus", state.manifests))
            }
            item(key = "seasons") {
                Column {
                    Text("Seasons", modifier = Modifier.padding(vertical = 8.dp), style = MaterialTheme.typography.titleMedium)
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Season and episode ids act as lazy keys, so they must be unique within
                        // their lists.
                        items(state.seasons, key = { it.id }) { s -> SeasonItem(s, state, vm) }
                    }
                }
            }
            items(state.episodes, key = { it.id }) { ep -> EpisodeItem(ep, vm) }
        }
    }
}

@Composable fun Spacer8() { Spacer(Modifier.size(8.dp)) }

/** One letter of the A–Z strip; the picked one shows in gold. */
@Composable
fun LetterButton(letter: Letter, state: LetterState, vm: AppViewModel, tab: BrowseTab.Libraries) {
    // The letter counts as picked when it equals state.selected, and it is then coloured gold.
    Button(onClick = { vm.selectLetter(tab, letter) }) {
        Text(letter.title, color = if (letter == state.selected) Gold else Color.Unspecified)
    }
}

/** One line of a tile grid. */
@Composable
fun TileChunk(row: List<Tile>, vm: AppViewModel) {
    // Cards keep their own fixed width, so a short final line stays left-aligned instead of
    // stretching.
    Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        row.forEach { TileCard(vm, it) }
    }
}

/** A season of the show; choosing it lists its episodes. */
@Composable
fun LazyItemScope.SeasonItem(season: Item, state: ShowState, vm: AppViewModel) =
    with(ShowScreenItem(state.seasons, state, vm)) { invoke(state.seasons.indexOf(season)) }

/** An episode of the chosen season; choosing it plays it. */
@Composable
fun EpisodeItem(episode: Item, vm: AppViewModel) {
    Button(onClick = { ShowScreenPlay(vm, episode) }) { ShowScreenLabel(episode, false) }
}
