package com.belverio.tv

import android.app.Application
import com.belverio.tv.assets.DiscoveredServer
import com.belverio.tv.assets.discoverAssetServers
import kotlinx.coroutines.flow.first

/**
 * Menu discovery: waits for the first non-empty list of discovered asset servers.
 */
internal class MenuServerDiscovery(private val model: AppViewModel) {
    /**
     * Suspends until a non-empty list arrives; if the flow completes without one, first throws
     * NoSuchElementException.
     */
    suspend fun discover(): List<DiscoveredServer> =
        discoverAssetServers(model.getApplication<Application>()).first { it.isNotEmpty() }
}
