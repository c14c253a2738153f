package com.belverio.tv

import com.belverio.tv.jellyfin.JellyfinSource
import com.belverio.tv.store.JellyfinLogin
import kotlinx.coroutines.withTimeoutOrNull

/** Make a Jellyfin server the active source. If the server reports its own name in time and it
 * differs from the stored one, the login is relabelled and saved first. */
internal suspend fun AppViewModel.startJellyfin(login: JellyfinLogin) {
    // Waits at most 3 s. A timeout, failure, blank name or unchanged name keeps the stored login
    // as is.
    val named = withTimeoutOrNull(3000) { jellyfinServerName(login) }
        ?.takeIf { it.isNotBlank() && it != login.name }
        ?.let { login.copy(name = it).also { upgraded -> settings.jellyfin = upgraded } }
        ?: login
    // Uses the relabelled login, so the source carries the server's reported name.
    source = JellyfinSource(named.url, settings.clientId, named.token, named.userId, named.name)
    loadBrowse()
}
