package com.belverio.tv.plex

import com.belverio.tv.net.json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Transcode decision request used when building a transcode URL; decodes a
 * [DecisionResponse] and throws [HttpStatusException] on a non-2xx.
 */
suspend fun fetchTranscodeDecision(
    client: OkHttpClient,
    url: String,
    requestHeaders: Map<String, String>,
): DecisionResponse {
    val request = headers(Request.Builder().url(url), requestHeaders).build()
    // Blocking call with no dispatcher switch; the caller decides the thread.
    return client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) throw HttpStatusException(response.code, url)
        // The body is buffered whole; a malformed payload throws from decoding.
        json.decodeFromString(DecisionResponse.serializer(), response.body.string())
    }
}
