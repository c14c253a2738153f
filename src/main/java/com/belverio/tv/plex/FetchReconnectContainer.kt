package com.belverio.tv.plex

import com.belverio.tv.net.json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Network boundary for reconnecting to a server. Issues `GET [url]` with
 * [requestHeaders]; a non-2xx throws [HttpStatusException] carrying [url];
 * a 2xx body is decoded as a [MediaContainerResponse].
 */
suspend fun fetchReconnectContainer(
    client: OkHttpClient,
    url: String,
    requestHeaders: Map<String, String>,
): MediaContainerResponse {
    // An unparseable url throws from the builder before any request is sent.
    val request = headers(Request.Builder().url(url), requestHeaders).build()
    // execute() blocks the thread; use closes the response even when the status check throws.
    return client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) throw HttpStatusException(response.code, url)
        json.decodeFromString(MediaContainerResponse.serializer(), response.body.string())
    }
}
