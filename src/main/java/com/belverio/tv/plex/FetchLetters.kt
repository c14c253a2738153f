/*
 * Sends a GET for the letter index with the given headers and decodes a 2xx body as a
 * LettersResponse, throwing HttpStatusException otherwise.
 */
package com.belverio.tv.plex

import com.belverio.tv.net.json
import okhttp3.OkHttpClient
import okhttp3.Request

/** Network boundary for the letter index; decodes a [LettersResponse]. */
suspend fun fetchLetters(
    client: OkHttpClient,
    url: String,
    requestHeaders: Map<String, String>,
): LettersResponse {
    val request = headers(Request.Builder().url(url), requestHeaders).build()
    // use closes the response on both the throw and the decode path.
    return client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) throw HttpStatusException(response.code, url)
        json.decodeFromString(LettersResponse.serializer(), response.body.string())
    }
}
