package com.belverio.tv

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belverio.tv.jellyfin.JellyfinAccount
import com.belverio.tv.jellyfin.JellyfinSource
import com.belverio.tv.jellyfin.JfAuthResult
import com.belverio.tv.jellyfin.JfPublicInfo
import com.belverio.tv.jellyfin.discoverJellyfin
import com.belverio.tv.media.MediaSource
import com.belverio.tv.plex.HttpStatusException
import com.belverio.tv.plex.PlexAccount
import com.belverio.tv.plex.PlexIdentity
import com.belverio.tv.plex.PlexResource
import com.belverio.tv.plex.PlexServer
import com.belverio.tv.plex.PlexSource
import com.belverio.tv.store.JellyfinLogin
import com.belverio.tv.store.LastServer
import com.belverio.tv.store.Settings
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class AppViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * These lateinit fields must be set before any sign-in or connect call. Reading them earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var settings: Settings

    private lateinit var identity: PlexIdentity
    private lateinit var account: PlexAccount

    /**
     * Starts on the Plex sign-in screen with no PIN yet.
     */
    private val _screen = MutableStateFlow<Screen>(Screen.SignIn(pin = null))

    // The Jellyfin server being signed in to, kept until the password sign-in finishes.
    // Needed for just the short moment between connecting to the server and
    // signing in, so there is no need to write it to settings.
    private var pendingJellyfin: PendingJellyfin? = null

    // The job for the user signing in with their password. Kept here so a new attempt can cancel it.
    private var passwordJob: Job? = null

    // The job for the Plex PIN and Jellyfin server sign-in paths. Keeping only a single handle means any new attempt cancels an older one.
    private var signInJob: Job? = null

    /** The current backend, or null until the user has connected to a server. */
    private var source: MediaSource? = null

    /**
     * Everything needed to finish signing in to one specific server, set aside
     * until the user has given their password.
     */
    private class PendingJellyfin(
        val account: JellyfinAccount,
        val url: String,
        val info: JfPublicInfo,
    )

    // ---- Sign-in ----

    /**
     * Start the Plex flow: get a PIN, show it to the user for them to enter on plex.tv, and wait until they complete that.
     */
    fun signIn() {
        signInJob?.cancel()
        signInJob = viewModelScope.launch {
            // A fresh attempt. The old PIN has either expired or been replaced, so forget it.
            _screen.value = Screen.SignIn(pin = null)

            val pin = try {
                account.createPin()
            } catch (e: CancellationException) {
                // Rethrow so that cancelling the job, for example when a newer attempt starts,
                // actually stops it instead of being reported as a network error by the catch
                // below.
                throw e
            } catch (e: Throwable) {
                _screen.value = Screen.SignIn(pin = null, error = "Couldn't reach plex.tv: ${e.message}")
                return@launch
            }
            _screen.value = Screen.SignIn(pin = pin.code)

            // Returns null if it has not been completed within 15 min, in which case we just start again.
            val token = withTimeoutOrNull(15 * 60_000L) { account.awaitToken(pin) }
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
        signInJob = viewModelScope.launch {
            _screen.value = Screen.Busy("Looking for your Jellyfin server…")

            // A null result means nothing answered at address.
            val (url, info) = probeJellyfin(address) ?: run {
                _screen.value = Screen.Failed("Couldn't find a Jellyfin server at $address")
                return@launch
            }

            val pending = PendingJellyfin(
                account = JellyfinAccount(url, identity),
                url = url,
                info = info,
            )
            pendingJellyfin = pending

            _screen.value = Screen.JellyfinSignIn(info.serverName, url)
        }
    }

    /**
     * Sign in with a username and password.
     */
    fun signInWithPassword(user: String, password: String) {
        // Does nothing unless useJellyfin has reached a server and is waiting for a password.
        val pending = pendingJellyfin ?: return
        if (user.isBlank()) {
            updateSignIn { it.copy(error = "Enter your username.") }
            return
        }

        // A new attempt replaces any earlier one.
        passwordJob?.cancel()
        passwordJob = viewModelScope.launch {
            // Show progress and clear the error from any earlier attempt.
            updateSignIn { it.copy(busy = true, error = null) }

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
                        it.copy(busy = false, error = "Wrong username or password.")
                    } else {
                        it.copy(busy = false, error = "Sign-in failed: ${e.message}")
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
    private fun updateSignIn(change: (Screen.JellyfinSignIn) -> Screen.JellyfinSignIn) {
        // Snapshot the reference rather than smart-casting on the property.
        val current = _screen.value as? Screen.JellyfinSignIn ?: return
        _screen.value = change(current)
    }

    /** Save the new Jellyfin login and start using it. */
    private fun finishJellyfin(pending: PendingJellyfin, auth: JfAuthResult) {
        // Cleared first, so a second call to signInWithPassword returns early instead of signing
        // in again.
        pendingJellyfin = null

        val login = JellyfinLogin(
            url = pending.url,
            serverId = pending.info.id,
            serverName = pending.info.serverName,
            userId = auth.user.id,
            accessToken = auth.accessToken,
        )
        // Mark Jellyfin as the backend in use, alongside its login.
        settings.sourceKind = "jellyfin"
        settings.jellyfin = login
        startJellyfin(login)
    }

    private fun startJellyfin(login: JellyfinLogin): Job = viewModelScope.launch {
        _screen.value = Screen.Busy("Connecting to ${login.serverName}…")
        source = JellyfinSource(login, identity)
        loadBrowse()
    }
}
