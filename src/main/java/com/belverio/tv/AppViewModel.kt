package com.belverio.tv

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belverio.tv.assets.AssetServerClient
import com.belverio.tv.assets.CatalogEntry
import com.belverio.tv.assets.MenuOrder
import com.belverio.tv.assets.menuName
import com.belverio.tv.jellyfin.JellyfinAccount
import com.belverio.tv.jellyfin.JfAuthResult
import com.belverio.tv.jellyfin.JfPublicInfo
import com.belverio.tv.jellyfin.discoverJellyfin
import com.belverio.tv.media.Item
import com.belverio.tv.media.ItemType
import com.belverio.tv.media.Letter
import com.belverio.tv.media.Library
import com.belverio.tv.media.LibraryKind
import com.belverio.tv.media.MediaSource
import com.belverio.tv.media.Page
import com.belverio.tv.media.Playable
import com.belverio.tv.media.filesOf
import com.belverio.tv.menu.LastStop
import com.belverio.tv.menu.MenuIndex
import com.belverio.tv.menu.MenuMatcher
import com.belverio.tv.menu.PageSegment
import com.belverio.tv.net.Http
import com.belverio.tv.player.Clip
import com.belverio.tv.player.PlayRequest
import com.belverio.tv.plex.HttpStatusException
import com.belverio.tv.plex.PlexAccount
import com.belverio.tv.plex.PlexIdentity
import com.belverio.tv.plex.PlexResource
import com.belverio.tv.plex.PlexServer
import com.belverio.tv.plex.PlexSource
import com.belverio.tv.store.JellyfinLogin
import com.belverio.tv.store.KeptSession
import com.belverio.tv.store.LastServer
import com.belverio.tv.store.Settings
import com.belverio.tv.store.Stop
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put

/** Runs [block] and wraps its value or failure in a [Result]; cancellation is rethrown. */
inline fun <T> attempt(block: () -> T): Result<T> =
    try { Result.success(block()) } catch (e: CancellationException) { throw e } catch (e: Throwable) { Result.failure(e) }

private const val DEMO_URL = "https://demo.example"

private const val MOVIE_PAGE = 300

/** Returns this session with its lastStop set to [media] at [position]. */
private fun JsonObject.withLastStop(media: String, position: Double): JsonObject =
    JsonObject(this + ("lastStop" to buildJsonObject { put("media", media); put("position", position) }))

/** Whether the session's lastStop is already at [media], within two seconds of [position]. */
private fun resumesAt(session: JsonObject, media: String, position: Double): Boolean {
    val stop = session["lastStop"] as? JsonObject ?: return false
    // A missing or non-numeric position counts as 0.0. With stored 100.0, a position of 101.5
    // matches and 102.5 doesn't.
    return (stop["media"] as? JsonPrimitive)?.contentOrNull == media &&
        abs(((stop["position"] as? JsonPrimitive)?.doubleOrNull ?: 0.0) - position) <= 2.0
}

/**
 * The session to save when playback resumes: records the stop, and the chosen audio and
 * subtitle tracks under "player".
 */
private fun resumeSession(kept: JsonObject, r: Resume): JsonObject {
    // A stop within tolerance is kept unchanged, so small drift doesn't rewrite lastStop.
    val stored = if (resumesAt(kept, r.mediaId, r.position)) kept
        else kept.withLastStop(r.mediaId, r.position)
    // Other player entries are kept, and a non-object "player" is replaced by an empty map. A null
    // track leaves the old "@" value in place.
    val player = (stored["player"] as? JsonObject)?.toMutableMap() ?: mutableMapOf()
    r.audio?.let { player["@audio"] = JsonPrimitive(it) }
    r.subtitle?.let { player["@subtitle"] = JsonPrimitive(it) }
    return JsonObject(stored + ("player" to JsonObject(player)))
}

/** The session to save when a menu is entered, with [lastStop] recorded if it isn't already. */
private fun menuSession(kept: JsonObject, lastStop: LastStop?): JsonObject =
    if (lastStop == null || resumesAt(kept, lastStop.media, lastStop.position)) kept
    else kept.withLastStop(lastStop.media, lastStop.position)

/**
 * All app state, wired to either backend: Plex or Jellyfin, plus the menu
 * server that menus are read from.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {
    internal val settings = Settings(app)

    private val identity = PlexIdentity(settings.clientId)
    internal val account = PlexAccount(identity)

    internal val _screen = MutableStateFlow<Screen>(Screen.Busy("Starting…"))
    val screen: StateFlow<Screen> = _screen.asStateFlow()

    /** The media backend in use, once connected. */
    var source: MediaSource? = null
        internal set

    private var begun = false

    // Navigation history: Browse and Show screens are pushed when leaving them.
    private val stack = ArrayDeque<Screen>()
    private fun go(target: Screen) {
        val cur = _screen.value
        // Only Browse and Show are pushed, so back never returns to Busy, Failed or sign-in
        // screens.
        if (cur is Screen.Browse || cur is Screen.Show) stack.addLast(cur)
        _screen.value = target
    }
    /**
     * With an empty history, back lands on Browse.
     */
    fun back() { _screen.value = stack.removeLastOrNull() ?: Screen.Browse }

    /** Where menus are read from, with a status line. */
    private val _menuSource = MutableStateFlow(
        MenuSource(settings.assetServer, "Looking for a menu server…"),
    )
    val menuSource: StateFlow<MenuSource> = _menuSource.asStateFlow()

    /** The menu server in use, if any. */
    var assets: AssetServerClient? = null
        private set
    private var catalog: List<CatalogEntry> = emptyList()
        set(value) {
            field = value
            // Rebuilding the index on every assignment keeps menuIndex in step with catalog.
            menuIndex = MenuIndex(value)
        }
    private var menuIndex = MenuIndex(emptyList())

    private val _tabs = MutableStateFlow<List<BrowseTab>>(emptyList())
    val tabs: StateFlow<List<BrowseTab>> = _tabs.asStateFlow()

    /** Loaded rows per tab id. */
    internal val _rows = MutableStateFlow<Map<String, List<TileRow>>>(emptyMap())
    val rows: StateFlow<Map<String, List<TileRow>>> = _rows.asStateFlow()

    /** Letter state per row. */
    private val _letters = MutableStateFlow<Map<String, LetterState>>(emptyMap())
    val letters: StateFlow<Map<String, LetterState>> = _letters.asStateFlow()

    private val _searchResults = MutableStateFlow<List<Tile>>(emptyList())
    val searchResults: StateFlow<List<Tile>> = _searchResults.asStateFlow()

    private var libraries: List<Library> = emptyList()

    private val playStartedAt = HashMap<String, Long>()

    private var signInJob: Job? = null
    internal var passwordJob: Job? = null
    private var playingDirect: Triple<Item, Int?, Int?>? = null
    var returnFocusKey: String? = null
        private set

    /**
     * Runs start once per view model; calling start directly runs it again.
     */
    fun begin() { if (begun) return; begun = true; start() }

    // --- startup ------------------------------------------------------------

    fun start(): Job = viewModelScope.launch {
        // No saved kind but a Plex token means Plex.
        val chosen = settings.sourceKind ?: if (settings.plexToken != null) "plex" else null
        // A saved Jellyfin kind without saved server details goes to server discovery; an unknown
        // or missing kind asks the user.
        when (chosen) {
            "plex" -> startPlex()
            "jellyfin" -> settings.jellyfin?.let { startJellyfin(it) }
                ?: findJellyfin()
            else -> _screen.value = Screen.ChooseSource
        }
    }

    fun choose(kind: String) {
        // The demo returns before sourceKind is set, so choosing it records no kind here.
        if (kind == "demo") return tryDemo()
        settings.sourceKind = kind
        when (kind) {
            "plex" -> signIn()
            else -> findJellyfin()
        }
    }

    /** The Jellyfin server being signed in to, kept between sign-in steps. */
    internal var pendingJellyfin: PendingJellyfin? = null

    /** Everything known about a Jellyfin server and the account being signed in to. */
    class PendingJellyfin(
        val account: JellyfinAccount,
        val url: String,
        val info: JfPublicInfo,
    )

    /** Signs in to the demo server with its shared demo login. */
    fun tryDemo() {
        /**
         * Both sign-in jobs are cancelled first so an earlier attempt can't overwrite the demo's
         * screen when it finishes.
         */
        signInJob?.cancel()
        passwordJob?.cancel()
        pendingJellyfin = null
        signInJob = viewModelScope.launch {
            _screen.value = Screen.Busy("Connecting to the demo…")
            val url = "https://demo.mediaserver.example"
            val account = JellyfinAccount(url, settings.clientId)
            // Cancellation is rethrown so a cancelled attempt ends without showing a failure
            // screen.
            val info = try { account.publicInfo() }
            catch (e: CancellationException) { throw e }
            catch (e: Throwable) {
                _screen.value = Screen.Failed("The demo didn't answer (${e.message}). Try again in a while.")
                return@launch
            }
            val auth = try { account.authenticateByName("demo", "demo") }
            catch (e: CancellationException) { throw e }
            catch (e: Throwable) {
                _screen.value = Screen.Failed("Couldn't sign in to the demo: ${e.message}")
                return@launch
            }
            finishJellyfin(PendingJellyfin(account, url, info), auth)
        }
    }

    fun signOut() {
        signInJob?.cancel()
        settings.signOut()
        source = null
        // Rows and letters are cleared so the next account never shows the previous one's tiles.
        _rows.value = emptyMap()
        _letters.value = emptyMap()
        _screen.value = Screen.ChooseSource
    }

    private suspend fun startPlex() {
        val token = settings.plexToken ?: return signIn()
        // Keep an existing busy screen; otherwise say what we are doing.
        if (_screen.value !is Screen.Busy) _screen.value = Screen.Busy("Connecting to Plex…")

        // Cancellation is rethrown so a cancelled start stops quietly; any other error is kept so
        // its message can go into the failure text.
        val listed = try { Result.success(account.servers(token)) }
        catch (e: CancellationException) { throw e }
        catch (e: Throwable) { Result.failure(e) }
        val servers = listed.getOrNull()
        if (servers != null) {
            // A saved server id wins; without a match, a single listed server is picked
            // automatically. Several servers with no match ask the user, and zero shows a failure.
            val pick = servers.find { it.clientIdentifier == settings.serverId } ?: servers.singleOrNull()
            if (pick == null) {
                _screen.value = if (servers.isEmpty())
                    Screen.Failed("No Plex servers on this account.")
                else Screen.PickServer(servers)
            } else connect(pick)
            return
        }
        // A token that Plex rejects is genuinely dead; only then erase it.
        val failure = listed.exceptionOrNull()
        // Only a 401 erases the saved token; network errors and other status codes fall through to
        // the direct reconnect below, so the sign-in is kept.
        if ((failure as? HttpStatusException)?.code == 401) {
            settings.plexToken = null
            return signIn()
        }

        // plex.tv didn't answer, so ask the last known server directly.
        val server = settings.lastServer?.let {
            // Any failure to reconnect counts as no server.
            try { PlexServer.reconnect(it, identity) }
            catch (e: CancellationException) { throw e }
            catch (e: Throwable) { null }
        }
        if (server != null) {
            source = PlexSource(server)
            loadBrowse()
        } else {
            _screen.value = Screen.Failed(
                "Couldn't reach plex.tv (${failure?.message}), and your Plex server didn't answer directly either.",
            )
        }
    }

    // ---- Sign-in ----

    /**
     * Start the Plex flow: get a PIN, show it to the user for them to enter on plex.tv, and wait until they complete that.
     */
    fun signIn() {
        signInJob?.cancel()
        signInJob = viewModelScope.launch {
            // A fresh attempt. The old PIN has either expired or been replaced, so forget it.
            _screen.value = Screen.SignIn(code = null)

            val pin = try {
                account.createPin()
            } catch (e: CancellationException) {
                // Rethrow so that cancelling the job, for example when a newer attempt starts,
                // actually stops it instead of being reported as a network error by the catch
                // below.
                throw e
            } catch (e: Throwable) {
                _screen.value = Screen.SignIn(code = null, error = "Couldn't reach plex.tv: ${e.message}")
                return@launch
            }
            _screen.value = Screen.SignIn(code = pin.code)

            // Returns null if it has not been completed within 15 min, in which case we just start again.
            val token = withTimeoutOrNull(15 * 60_000L) { signInToken(pin) }
            if (token == null) {
                // Start the sign-in process over and get a new PIN.
                signIn()
                return@launch
            }

            // What the user has entered on plex.tv belongs to this device now.
            settings.plexToken = token
            // Records which backend the stored login belongs to.
            settings.sourceKind = "plex"

            _screen.value = Screen.Busy("Signed in. Finding your Plex servers…")
            startPlex()
        }
    }

    /**
     * Connect to a server the user has picked from the list, then move on to the
     * media browser.
     */
    fun connect(resource: PlexResource): Job = viewModelScope.launch {
        _screen.value = Screen.Busy("Connecting to ${resource.name}…")

        val server = try {
            PlexServer.connect(resource, identity)
        } catch (e: CancellationException) {
            // Same as above: cancellation must propagate, not become a Failed screen.
            throw e
        } catch (e: Throwable) {
            _screen.value =
                Screen.Failed(e.message ?: "Couldn't connect to ${resource.name}")
            return@launch
        }

        // It worked. It is worth keeping these details for next time.
        settings.serverId = resource.clientIdentifier
        settings.lastServer = LastServer(
            server.name, server.machineId, server.baseUrl, server.token
        )
        source = PlexSource(server)

        loadBrowse()
    }

    /**
     * Look on the local network for a Jellyfin server.
     */
    fun findJellyfin(): Job = viewModelScope.launch {
        // Stop any sign-in still running.
        signInJob?.cancel()
        // Reset to an empty list with searching set, so results from an earlier search are not
        // shown while listening.
        _screen.value = Screen.FindJellyfin(servers = emptyList(), searching = true)
        val servers = try {
            discoverJellyfin(getApplication<Application>())
        } catch (e: CancellationException) {
            // Same as above: cancellation must propagate, not be treated as an empty result.
            throw e
        } catch (e: Throwable) {
            // Treat a failed search as finding nothing.
            emptyList()
        }
        // They may have moved on while it was listening.
        if (_screen.value is Screen.FindJellyfin) {
            _screen.value = Screen.FindJellyfin(servers = servers, searching = false)
        }
    }

    /**
     * Start signing in to the Jellyfin server at [address].
     */
    fun useJellyfin(address: String) {
        signInJob?.cancel()
        // A password attempt still running for a previous server must not finish and switch to
        // that server.
        passwordJob?.cancel()
        // Cleared before probing, so signInWithPassword does nothing until the new server has
        // answered and a fresh PendingJellyfin is in place.
        pendingJellyfin = null
        signInJob = viewModelScope.launch { runJellyfinSignIn(address) }
    }

    /**
     * Sign in with a username and password.
     */
    fun signInWithPassword(user: String, password: String) {
        // Does nothing unless useJellyfin has reached a server and is waiting for a password.
        val pending = pendingJellyfin ?: return
        if (user.isBlank()) {
            updateSignIn { it.copy(passwordError = "Enter your username.") }
            return
        }

        // A new attempt replaces any earlier one.
        passwordJob?.cancel()
        passwordJob = viewModelScope.launch {
            // Show progress and clear the error from any earlier attempt.
            updateSignIn { it.copy(busy = true, passwordError = null) }

            val auth = try {
                // Only the username is trimmed. The password is sent exactly as typed.
                pending.account.authenticateByName(user.trim(), password)
            } catch (e: CancellationException) {
                // Rethrown so a replaced attempt ends quietly instead of writing an error to the
                // screen.
                throw e
            } catch (e: Throwable) {
                // Stay on the sign-in screen and show what went wrong.
                updateSignIn {
                    // A 401 means the server rejected the credentials. Any other failure shows its
                    // own message instead.
                    if (e is HttpStatusException && e.code == 401) {
                        it.copy(busy = false, passwordError = "Wrong username or password.")
                    } else {
                        it.copy(busy = false, passwordError = "Sign-in failed: ${e.message}")
                    }
                }
                return@launch
            }
            // Signed in: stop any other sign-in still running and finish.
            signInJob?.cancel()
            finishJellyfin(pending, auth)
        }
    }

    /** Change the sign-in screen, unless the user has moved away from it since. */
    internal fun updateSignIn(change: (Screen.JellyfinSignIn) -> Screen.JellyfinSignIn) {
        // Snapshot the reference rather than smart-casting on the property.
        val current = _screen.value as? Screen.JellyfinSignIn ?: return
        _screen.value = change(current)
    }

    /** Save the new Jellyfin login and start using it. */
    internal suspend fun finishJellyfin(pending: PendingJellyfin, auth: JfAuthResult) {
        // Cleared first, so a second call to signInWithPassword returns early instead of signing
        // in again.
        pendingJellyfin = null

        val login = JellyfinLogin(
            url = pending.url,
            serverId = pending.info.id,
            name = pending.info.serverName,
            userId = auth.user.id,
            token = auth.accessToken,
        )
        // Mark Jellyfin as the backend in use, alongside its login.
        settings.sourceKind = "jellyfin"
        settings.jellyfin = login
        startJellyfin(login)
    }


    fun loadBrowse(): Job = viewModelScope.launch {
        val src = source ?: run {
            start()
            return@launch
        }
        _screen.value = Screen.Busy("Loading your libraries…")

        try {
            libraries = src.libraries()
        } catch (t: Throwable) {
            // Catching Throwable would also swallow coroutine cancellation, so it is rethrown and
            // the job stops.
            if (t is CancellationException) throw t
            // A 401 means the stored credentials were rejected; both server logins are cleared
            // before start() runs again.
            if (t is HttpStatusException && t.code == 401) {
                settings.jellyfin = null
                settings.plexToken = null
                start()
                return@launch
            }
            _screen.value = Screen.Failed(
                "Couldn't load your libraries from ${src.name}: ${t.message}"
            )
            return@launch
        }

        _tabs.value = buildList {
            add(BrowseTab.Menus)
            addAll(libraries.map { BrowseTab.Libraries(it) })
            add(BrowseTab.Search)
        }

        // Browse becomes the root, so back history from before the load is dropped.
        stack.clear()
        _screen.value = Screen.Browse

        loadMenuServer()
        loadMenusTab()
    }

    /** A media tile, with the menu index's catalogue entry for a movie that has one. */
    internal fun tile(item: Item): Tile.Media {
        val overlay = if (item.type == ItemType.MOVIE) {
            // Uses the first file whose path has a manifest.
            item.files.firstNotNullOfOrNull { it.path?.let { p -> menuIndex.manifestFor(p) } }
        } else null
        return Tile.Media(item, overlay)
    }

    /** A library tab's shelves and letter strip, loaded once per library. */
    fun loadTab(tab: BrowseTab): Job = viewModelScope.launch {
        val src = source ?: return@launch
        // Any entry for the id, even an empty list, means the library is loaded or loading, so it
        // is never fetched twice.
        if (tab !is BrowseTab.Libraries || _rows.value.containsKey(tab.id)) return@launch

        // Mark the library as loading so a second call doesn't start again.
        _rows.update { it + (tab.id to emptyList()) }

        val watching = try {
            src.continueWatching(tab.library)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            // A failed shelf just comes out empty; the tab still loads.
            emptyList()
        }
        val continueRow = TileRow("Continue Watching", watching.map(::tile))

        val recent = try {
            src.recentlyAdded(tab.library)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            emptyList()
        }
        val recentRow = TileRow("Recently Added", recent.map(::tile))

        // Empty shelves are dropped. The key stays set even with no shelves, so the tab is not
        // retried.
        val shelves = listOf(continueRow, recentRow).filter { it.tiles.isNotEmpty() }
        _rows.update { it + (tab.id to shelves) }

        val strip = try {
            src.letters(tab.library)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            emptyList()
        }
        _letters.update { it + (tab.id to LetterState(strip)) }

        // Opens on the first letter; an empty strip selects nothing.
        strip.firstOrNull()?.let { selectLetter(tab, it) }
    }


    /**
     * Selects a letter filter for [tab] and loads its matching [Item]s.
     */
    fun selectLetter(tab: BrowseTab.Libraries, letter: Letter): Job {
        return viewModelScope.launch {
            val s = source ?: return@launch
            // Clears the old tiles when the letter is recorded, so the previous letter's tiles are
            // not shown while this load runs.
            _letters.update { it + (tab.id to (it[tab.id] ?: LetterState()).copy(selected = letter, tiles = emptyList())) }
            val items = try {
                Result.success(s.byLetter(tab.library, letter))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure<List<Item>>(e)
            }.getOrDefault(emptyList())
            _letters.update { it + (tab.id to (it[tab.id] ?: LetterState()).copy(selected = letter, tiles = items.map { i -> tile(i) })) }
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
            val menus = catalog.filter { it.valid && it.hasMenus }.sortedWith(MenuOrder)
            // Build the three rows progressively; Continue/Recently Added fill in as those loads land.
            val tileCache = HashMap<String, Tile>()
            val continueRow = Ref.ObjectRef<List<Tile>>().apply { element = emptyList() }
            val recentRow = Ref.ObjectRef<List<Tile>>().apply { element = emptyList() }
            fun publish() = publishMenus(menus, continueRow, recentRow, this@AppViewModel, tileCache)
            // The first publish shows only placeholders, before any load has finished.
            publish()
            // Launched as children of this scope so cancelling the loader also cancels these loads.
            launch { loadContinueWatching(this@AppViewModel, s, menus, continueRow, recentRow, tileCache) }
            launch { loadRecentlyAdded(this@AppViewModel, s, menus, continueRow, recentRow, tileCache) }
            findCatalogTitles(menus) { id, tile ->
                tileCache[id] = tile
                publish()
            }
        }
    }


    /**
     * Fill Discover from the source catalog: match menu entries against the
     * connected server's items, then sweep the movie and show libraries by
     * manifest id, reporting each title found once through [onFound].
     */
    private suspend fun findCatalogTitles(
        menus: List<CatalogEntry>,
        onFound: (menuId: String, tile: Tile) -> Unit,
    ) {
        coroutineScope {
            // Without a source nothing is looked up and onFound is never called.
            val src = source ?: return@coroutineScope
            val remaining = menus.associateBy { it.id }.toMutableMap()
            // Server ids are compared case-insensitively; with no connected server the fast path
            // is skipped and only the library sweeps run.
            val server = currentServerId()?.lowercase()
            if (server != null) {
                // Fast path: look up each menu's own movie or episode reference on
                // the connected server, at most 8 lookups at a time.
                val gate = Semaphore(8)
                menus.mapNotNull { menu ->
                    val eps = menu.items.filter { it.server.lowercase() == server }
                    val movieId = eps.firstOrNull { it.type == "movie" }?.id
                    val episodeShow = eps.firstOrNull { it.type == "episode" && it.show != null }?.show
                    // Menus with no movie or episode reference on this server launch no lookup.
                    if (movieId == null && episodeShow == null) null
                    else launch {
                        CatalogTitleLookup(gate, remaining, menu, onFound, movieId, src, episodeShow).lookup()
                    }
                }.joinAll()
            }

            // The sweeps start only after every fast lookup has joined.
            val index = MenuIndex(menus)
            for (library in libraries.filter { it.kind == LibraryKind.MOVIES }) {
                var start = 0
                // Paging of a library stops as soon as every menu has been found.
                while (remaining.isNotEmpty()) {
                    val page: Page = try {
                        src.moviesPage(library, start, MOVIE_PAGE)
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so the scope still cancels; any other failure
                        // ends this library's sweep and keeps earlier finds.
                        throw e
                    } catch (e: Throwable) {
                        null
                    } ?: break
                    for (item in page.items) {
                        val resources = item.files.mapNotNull { it.path }
                        for (menu in resources.flatMap(index::manifestsFor).distinct()) {
                            // remove returns non-null only the first time, so each menu is
                            // reported once even when several items or libraries match it.
                            if (remaining.remove(menu.id) != null) onFound(menu.id, Tile.Media(item, menu, "manifest:${menu.id}"))
                        }
                    }
                    start += page.items.size
                    // With total 650, pages of 300, 300 and 50 end at start 650; with no total,
                    // only an empty page stops.
                    if (page.items.isEmpty() || start >= (page.total ?: Int.MAX_VALUE)) break
                }
            }
            // Recent episodes per show library, fetched once and cached; a failed
            // fetch counts as no episodes.
            val showLibraries = libraries.filter { it.kind == LibraryKind.SHOWS }
            val episodeCache = HashMap<String, List<Item>>()
            // The remaining menus are looked up in the show libraries, at most 4 at a time.
            val fallbackGate = Semaphore(4)
            remaining.values.map { menu ->
                launch {
                    ManifestShowLookup(fallbackGate, onFound, menu, this@AppViewModel, showLibraries, episodeCache, src).lookup()
                }
            }.joinAll()
        }
    }


    /**
     * Finds the show that a catalog entry's manifest refers to. Title and search hits are
     * only taken when confirmed against the manifest media; otherwise the episodes of each
     * library are matched against the manifest paths. Lookup failures other than
     * cancellation are treated as no result.
     */
    suspend fun findShowForManifest(
        entry: CatalogEntry,
        name: String,
        showLibraries: List<Library>,
        episodesOf: suspend (Library) -> List<Item>,
    ): Item? {
        val source = source ?: return null
        val paths = entry.media.mapNotNull { it.path }
        // Without any manifest path nothing can be confirmed or matched, so return before any
        // lookup.
        if (paths.isEmpty()) return null

        // 1. The exact show, by name, confirmed against the media itself.
        for (showLibrary in showLibraries) {
            // runCatching would also catch coroutine cancellation, which is this same exception
            // type on the JVM, so it is rethrown rather than turned into an empty result.
            val exact = runCatching { source.showsTitled(showLibrary, name) }
                .onFailure { if (it is CancellationException) throw it }
                .getOrDefault(emptyList())
            // The first confirmed show wins, in library order and then result order.
            for (show in exact) {
                if (findShowForManifestConfirmed(source, paths, show)) return show
            }
        }

        // 2. Any search hit, confirmed the same way.
        for (show in runCatching { source.search(name) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrDefault(emptyList())
            .filter { it.type == ItemType.SHOW }) {
            if (findShowForManifestConfirmed(source, paths, show)) return show
        }

        // 3. Walk the episodes and match each against the manifest media.
        for (showLibrary in showLibraries) {
            // Only the first matching episode per library counts; if it lacks a showId, that
            // library is skipped.
            val episode = episodesOf(showLibrary).firstOrNull { findShowForManifestEpisodeMatches(paths, it) }
                ?: continue
            val showId = episode.showId ?: continue
            // A failed lookup counts as no show and moves to the next library.
            val show = runCatching { source.item(showId) }
                .onFailure { if (it is CancellationException) throw it }
                .getOrNull()
            if (show != null) return show
        }
        return null
    }



    /** True if any episode of [item] matches [list]; a failed episode lookup counts as no match. */
    private suspend fun findShowForManifestConfirmed(
        source: MediaSource,
        list: List<String>,
        item: Item,
    ): Boolean {
        val episodes: Result<List<Item>> = try {
            Result.success(source.allEpisodes(item))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        // A failed episode lookup becomes an empty list, so the result is false rather than an
        // error.
        return episodes.getOrDefault(emptyList()).any { episode ->
            findShowForManifestEpisodeMatches(list, episode)
        }
    }

    /** True if a file of [episode] shares enough trailing path segments with one of [list]. */
    private fun findShowForManifestEpisodeMatches(list: List<String>, episode: Item): Boolean =
        episode.files.any { file -> file.path != null && list.any { MenuMatcher.matches(it, file.path) } }

    /**
     * Picks the menu server: the source's own built-in one first, then the saved
     * or a discovered server. If that one fails for any reason other than refusing
     * our credentials, a freshly discovered server is tried once.
     */
    private suspend fun loadMenuServer() {
        val source = this.source ?: return

        fun client(url: String): AssetServerClient =
            AssetServerClient(url, source.assetServerAuth, source.kind, Http.assets(getApplication()))

        // 1) The media source's own menu server, if it has one.
        source.nativeMenuServer()?.let { native ->
            val r: Result<List<CatalogEntry>> = try {
                Result.success(client(native).index().manifests)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
            if (r.isSuccess) {
                catalog = r.getOrThrow()
                // The native client is kept only after its index loads, and the saved server is
                // left unchanged.
                assets = client(native)
                _menuSource.value = MenuSource(native, "Menus from ${source.name} (built in) · ${catalog.count { it.valid && it.hasMenus }} available")
                return
            }
        }

        // 2) The saved server, else a discovered one. If it refused our credentials,
        //    the server is up but ignoring us — don't look for another.
        var server: String? = settings.assetServer ?: discoverMenuServer()
        if (server == null) {
            _menuSource.value = MenuSource(null, "No menu server found. Titles play without menus.")
            return
        }

        var result: Result<List<CatalogEntry>> = try {
            Result.success(client(server).index().manifests)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        // Retry only when the failure isn't a credential refusal; this matches on the error's
        // message text, so rewording that message changes whether a retry happens.
        if (result.isFailure && result.exceptionOrNull()?.message?.contains("didn't accept") != true) {
            val alt = discoverMenuServer()
            // Skip the retry when discovery returns the same server, which would only fail again.
            if (alt != null && alt != server) {
                server = alt
                result = try {
                    Result.success(client(alt).index().manifests)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    Result.failure(e)
                }
            }
        }

        result.fold(
            onSuccess = { catalog = it },
            onFailure = { t ->
                _menuSource.value = MenuSource(server, "Menu server at $server: ${t.message} Titles play without menus.")
                return
            },
        )

        assets = client(server)
        // Save the server only after its index has loaded, so the next start tries a known-good
        // server first.
        settings.assetServer = server
        _menuSource.value = MenuSource(server, "Menus from $server · ${catalog.count { it.valid && it.hasMenus }} available")
    }

    /** Looks for menu servers for up to 8 seconds and returns the first one's URL. */
    private suspend fun discoverMenuServer(): String? {
        _menuSource.value = MenuSource(null, "Looking for a menu server…")
        // A timeout yields null, which is reported as no server found.
        return withTimeoutOrNull(8_000) {
            MenuServerDiscovery(this@AppViewModel).discover()
        }?.first()?.url
    }

    /** Switches to a user-given menu server URL (a bare host gets "http://") and reloads browsing. */
    fun useAssetServer(url: String?) {
        settings.assetServer = url?.trim()?.trimEnd('/')?.let { if (it.startsWith("http")) it else "http://$it" }
        // Force the tile rows to refetch against the new menu index.
        _rows.value = emptyMap()
        _letters.value = emptyMap()
        loadBrowse()
    }



    fun open(tile: Tile): Job = viewModelScope.launch {
        returnFocusKey = tile.key
        // A manifest still being prepared: wait up to 30 seconds for its ready tile, then open that.
        if (tile is Tile.Manifest && tile.pending) {
            // If the ready tile does not appear within 30 seconds, nothing opens. The focus key
            // set above is still kept.
            val ready = withTimeoutOrNull(30_000L) { readyTile(this@AppViewModel, tile) } ?: return@launch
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

    private suspend fun openMovieMenu(movie: Item, entry: CatalogEntry) {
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
        entry: CatalogEntry,
        media: Map<String, Playable>,
        film: Item?,
        angles: Map<String, List<Playable?>> = emptyMap(),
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
        return if (mine == null || changedElsewhere(item, mine)) {
            // The server's own position, with the default audio and subtitle tracks.
            Stop(item.resumeSeconds, audio = 1, subtitle = 0, atMs = item.lastPlayedMs ?: 0)
        } else {
            // The remembered tracks, or the defaults where none were remembered.
            mine.copy(audio = mine.audio ?: 1, subtitle = mine.subtitle ?: 0)
        }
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
            _screen.value = Screen.Menu(ask.open.copy(session = resumeSession(kept.session, resume), resume = true))
            return
        }
        when {
            resume != null -> play(resume.item, resume.position, audio = resume.audio, subtitle = resume.subtitle)
            else -> _screen.value = Screen.Menu(ask.open)
        }
    }

    private fun sessionKey(entry: CatalogEntry): String {
        val server = currentServerId() ?: "server"
        return "$server|${entry.id}"
    }

    fun rememberSession(open: OpenMenu, version: String, session: JsonObject) {
        settings.rememberSession(sessionKey(open.entry), KeptSession(version, session, System.currentTimeMillis()))
    }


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
            .sortedWith(MenuOrder)
        val extras = manifests.map { Tile.Manifest(it, show) }
        // Fetching episodes suspends, so the user may have left or opened another show by now;
        // extras are applied only if the same show is still on screen.
        val cur = _screen.value as? Screen.Show
        if (cur != null && cur.state.show.id == show.id) {
            _screen.value = Screen.Show(cur.state.copy(manifests = extras))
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
        openAsking(tile.entry.menuName(show?.title ?: "Menu"), tile.entry,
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
        val request = runCatching { src.playRequest(whole, file, startSeconds, audio, subtitle) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrElse {
                _screen.value = Screen.Failed("Couldn't play ${item.title}: ${it.message}")
                return@launch
            }
        go(Screen.Play(request))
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

    /** The kind of the connected source ("Plex" or "Jellyfin"), null before one is connected. */
    val sourceKind: String? get() = source?.kind

    /** A sized URL for an item's [image]; null without an image or a source. */
    fun imageUrl(image: String?, width: Int, height: Int): String? =
        image?.let { source?.imageUrl(it, width, height) }

    /** The headers image requests to the source carry. */
    fun imageHeaders(): Map<String, String> = source?.imageHeaders().orEmpty()

    /**
     * The request that plays [mediaId] of an open menu from [start] seconds: the menu's resolved
     * media, or the stream of the 1-based [angle] where the menu resolved one. Each of [segments]
     * becomes a clip of its own media and angle, and [start] then counts along the clips. Null when
     * the media isn't in this source or the source can't play it.
     */
    suspend fun requestFor(
        open: OpenMenu,
        mediaId: String,
        start: Double,
        audio: Int? = null,
        subtitle: Int? = null,
        angle: Int? = null,
        videoTrack: Int? = null,
        segments: List<PageSegment> = emptyList(),
    ): PlayRequest? {
        val src = source ?: return null
        fun playable(id: String, angle: Int?): Playable? =
            angle?.let { open.angles[id]?.getOrNull(it - 1) } ?: open.media[id]
        val requests = HashMap<Playable, PlayRequest?>()
        suspend fun request(p: Playable, at: Double): PlayRequest? = requests.getOrPut(p) {
            attempt { src.playRequest(p.item, p.file, at, audio, subtitle) }.getOrNull()
        }
        val main = playable(mediaId, angle) ?: return null
        val clips = segments.map { s ->
            val r = request(playable(s.mediaId, s.angle ?: angle) ?: return null, 0.0) ?: return null
            Clip(r.url, s.start, s.end, s.videoTrack, r.headers)
        }
        val played = request(main, if (clips.isEmpty()) start else 0.0) ?: return null
        // The stop is recorded against the menu's media, whichever angle plays.
        open.media[mediaId]?.let { touchStop(it.item) }
        return played.copy(startSeconds = start, videoTrack = videoTrack, segments = clips)
    }
}

/** Publishes the Menus tab's rows: the menus in order, a placeholder until a title is found, then the shelves. */
internal fun publishMenus(
    menus: List<CatalogEntry>,
    continueWatching: Ref.ObjectRef<List<Tile>>,
    recentlyAdded: Ref.ObjectRef<List<Tile>>,
    model: AppViewModel,
    found: HashMap<String, Tile>,
) {
    // Tiles follow the sorted menu order. A menu with no cached tile yet shows a
    // placeholder with pending set.
    val catalogTiles = menus.map { found[it.id] ?: Tile.Manifest(it, null, pending = true) }
    model._rows.update { it + (BrowseTab.Menus.id to listOf(
        TileRow("Menus", catalogTiles),
        TileRow("Continue Watching", continueWatching.element),
        TileRow("Recently Added", recentlyAdded.element),
    ).filter { row -> row.tiles.isNotEmpty() }) }
}

/** Recent episodes of a show library, fetched once per [recent] cache; a failed fetch counts as no episodes. */
internal suspend fun recentEpisodes(recent: HashMap<String, List<Item>>, source: MediaSource, library: Library): List<Item> =
    recent[library.id] ?: run {
        val fetched: List<Item> = try {
            source.recentEpisodes(library, 100)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            emptyList()
        }
        recent[library.id] = fetched
        fetched
    }
