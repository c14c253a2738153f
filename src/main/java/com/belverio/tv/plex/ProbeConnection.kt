package com.belverio.tv.plex

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Connection probe used when connecting to a server. GETs `<uri>/identity`
 * with the Plex identity headers; 2xx = reachable. Any IO/HTTP failure =
 * unreachable (null), never throws, so one bad connection does not sink the
 * whole probe.
 */
suspend fun probeConnection(
    client: OkHttpClient,
    connection: PlexConnection,
    identity: PlexIdentity,
    token: String,
): PlexConnection? = runCatching {
    // A malformed uri throws in the builder, and runCatching maps that to null like any other
    // failure.
    val request = headers(Request.Builder().url("${connection.uri}/identity"), identity.headers(token)).build()
    // use closes the response whichever way the check goes.
    client.newCall(request).execute().use { response ->
        if (response.isSuccessful) connection else null
    }
}.getOrNull()
