package com.belverio.tv

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belverio.tv.assets.AssetServerClient
import com.belverio.tv.assets.CatalogEntry
import com.belverio.tv.jellyfin.JellyfinAccount
import com.belverio.tv.jellyfin.JfPublicInfo
import com.belverio.tv.media.Item
import com.belverio.tv.media.Library
import com.belverio.tv.media.MediaSource
import com.belverio.tv.menu.MenuIndex
import com.belverio.tv.plex.HttpStatusException
import com.belverio.tv.plex.PlexAccount
import com.belverio.tv.plex.PlexIdentity
import com.belverio.tv.plex.PlexServer
import com.belverio.tv.plex.PlexSource
import com.belverio.tv.store.Settings
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * All app state, wired to either backend: Plex or Jellyfin, plus the menu
 * server that menus are read from.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {
    private val settings = Settings(app)

    private val identity = PlexIdentity(settings.clientId)
    private val account = PlexAccount(identity)

    private val _screen = MutableStateFlow<Screen>(Screen.Busy("Starting…"))
    val screen: StateFlow<Screen> = _screen.asStateFlow()

    /** The media backend in use, once connected. */
    var source: MediaSource? = null
        private set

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
    private val _rows = MutableStateFlow<Map<String, List<TileRow>>>(emptyMap())
    val rows: StateFlow<Map<String, List<TileRow>>> = _rows.asStateFlow()

    /** Letter state per row. */
    private val _letters = MutableStateFlow<Map<String, LetterState>>(emptyMap())
    val letters: StateFlow<Map<String, LetterState>> = _letters.asStateFlow()

    private val _searchResults = MutableStateFlow<List<Tile>>(emptyList())
    val searchResults: StateFlow<List<Tile>> = _searchResults.asStateFlow()

    private var libraries: List<Library> = emptyList()

    private val playStartedAt = HashMap<String, Long>()

    private var signInJob: Job? = null
    private var passwordJob: Job? = null
    private var playingDirect: Triple<Item, Int, Int>? = null
    private var returnFocusKey: String? = null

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
    private var pendingJellyfin: PendingJellyfin? = null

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

}
