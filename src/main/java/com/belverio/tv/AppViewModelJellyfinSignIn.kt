package com.belverio.tv

import com.belverio.tv.jellyfin.JellyfinAccount
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Signs in to a Jellyfin server with Quick Connect: the TV shows a short code, the user approves
 * it from another logged-in Jellyfin client, and the secret behind the code is then authenticated.
 */
internal suspend fun AppViewModel.runJellyfinSignIn(address: String) {
    // A bare plain-http host without a port gets the stock Jellyfin port.
    val trimmed = address.trim().trimEnd('/')
    val withScheme = if (trimmed.startsWith("http")) trimmed else "http://$trimmed"
    // The port goes after the host, before any base path: "http://nas/jellyfin" gives "http://nas:8096/jellyfin".
    val afterScheme = withScheme.substringAfter("//")
    val host = afterScheme.substringBefore('/')
    val origin = if (!withScheme.startsWith("https:", ignoreCase = true) && !host.contains(Regex(":\\d+$")))
        withScheme.removeSuffix(afterScheme) + "$host:8096" + afterScheme.removePrefix(host) else withScheme
    val account = JellyfinAccount(origin, settings.clientId)

    _screen.value = Screen.JellyfinSignIn(origin, null, null, null, false, true)
    // Cancellation is rethrown so that leaving the flow ends it instead of showing the "no server"
    // error.
    val info = try { account.publicInfo() } catch (e: CancellationException) { throw e } catch (e: Throwable) {
        _screen.value = Screen.FindJellyfin(emptyList(), false,
            "No Jellyfin server answered at $origin (${e.message}).")
        return
    }
    val pending = AppViewModel.PendingJellyfin(account, origin, info)
    pendingJellyfin = pending
    _screen.value = Screen.JellyfinSignIn(info.serverName)

    // A failed check counts as Quick Connect being turned off.
    val enabled = try { account.quickConnectEnabled() } catch (e: CancellationException) { throw e }
        catch (e: Throwable) { false }
    if (!enabled) {
        updateSignIn { it.copy(quickConnectNote = "Quick Connect is turned off on this server.") }
        return
    }

    // A code that isn't approved within ten minutes is replaced by a fresh one.
    while (true) {
        val qc = try { account.initiate() } catch (e: CancellationException) { throw e } catch (e: Throwable) {
            updateSignIn { it.copy(quickConnectNote = "Couldn't start Quick Connect: ${e.message}") }
            return
        }
        updateSignIn { it.copy(code = qc.code, quickConnectNote = null) }
        // A null result, including the one withTimeoutOrNull returns on timeout, restarts the loop
        // with a new code.
        withTimeoutOrNull(10 * 60_000L) { awaitJellyfinApproval(account, qc) } ?: continue
        val authenticated = try { account.authenticate(qc.secret) } catch (e: CancellationException) { throw e } catch (e: Throwable) {
            updateSignIn { it.copy(code = null, quickConnectNote = "Sign-in failed: ${e.message}") }
            return
        }
        passwordJob?.cancel()
        finishJellyfin(pending, authenticated)
        return
    }
}
