package com.belverio.tv.plex

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import okhttp3.OkHttpClient

/**
 * Probes every connection in parallel on the IO dispatcher and returns the
 * results in the given order. Each probe is independently catchable so a
 * single failure doesn't sink the batch.
 */
suspend fun probeAllConnections(
    ordered: List<PlexConnection>,
    client: OkHttpClient,
    identity: PlexIdentity,
    token: String,
): List<PlexConnection?> = coroutineScope {
    // awaitAll keeps input order, so result i belongs to ordered[i]; an empty list gives an empty
    // list. IO because execute() blocks.
    ordered.map { connection ->
        async(Dispatchers.IO) { probeConnection(client, connection, identity, token) }
    }.awaitAll()
}
