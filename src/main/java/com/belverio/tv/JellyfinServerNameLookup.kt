package com.belverio.tv

import com.belverio.tv.jellyfin.JellyfinAccount
import com.belverio.tv.store.JellyfinLogin
import java.util.concurrent.CancellationException

/** Best-effort server-name lookup from the login's URL (null on any failure except cancellation). */
internal suspend fun AppViewModel.jellyfinServerName(login: JellyfinLogin): String? =
    try {
        JellyfinAccount(login.url, settings.clientId).publicInfo()
    } catch (e: CancellationException) {
        // Rethrown so a cancellation or timeout isn't swallowed as null.
        throw e
    } catch (e: Throwable) {
        null
    }?.serverName
