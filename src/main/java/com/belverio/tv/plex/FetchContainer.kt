package com.belverio.tv.plex

import com.belverio.tv.net.json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Network boundary for container requests. Issues `GET [url]` with
 * [requestHeaders]; any non-2xx throws [HttpStatusException]; a 2xx body is
 * decoded as a [MediaContainerResponse] via [json].
 */
suspend fun fetchContainer(
    client: OkHttpClient,
    url: String,
    requestHeaders: Map<String, String>,
): MediaContainerResponse {
    val request = headers(Request.Builder().url(url), requestHeaders).build()
    // execute() blocks, and nothing here switches dispatcher.
    return client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) throw HttpStatusException(response.code, url)
        // Only reached on 2xx; the body is buffered whole and decode failures propagate to the
        // caller.
        json.decodeFromString(MediaContainerResponse.serializer(), response.body.string())
    }
}
