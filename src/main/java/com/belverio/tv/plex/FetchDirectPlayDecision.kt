package com.belverio.tv.plex

import com.belverio.tv.net.json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Direct Play decision request. A plain GET, same shape as [fetchContainer]
 * but decoding the [DecisionResponse] wrapper type; a non-2xx throws
 * [HttpStatusException].
 */
suspend fun fetchDirectPlayDecision(
    client: OkHttpClient,
    url: String,
    requestHeaders: Map<String, String>,
): DecisionResponse {
    val request = headers(Request.Builder().url(url), requestHeaders).build()
    // The status is checked before the body is read, so error bodies are never decoded.
    return client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) throw HttpStatusException(response.code, url)
        // Decode failures propagate uncaught.
        json.decodeFromString(DecisionResponse.serializer(), response.body.string())
    }
}
