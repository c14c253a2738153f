/*
 * Fetches a URL with OkHttp and decodes its JSON body into a reified type; helpers copy a header
 * map onto a request builder.
 */
package com.belverio.tv.plex

import com.belverio.tv.net.json
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Uses header, which replaces any value already set under that name.
 */
internal fun Request.Builder.headers(map: Map<String, String>): Request.Builder {
    map.forEach { (k, v) -> header(k, v) }
    return this
}

/** [Request.Builder.headers] in call form: adds each of [map] to [builder]. */
@JvmName("headersOf")
internal fun headers(builder: Request.Builder, map: Map<String, String>): Request.Builder = builder.headers(map)

/**
 * The blocking execute call runs on the IO dispatcher.
 */
internal suspend inline fun <reified T> getJson(
    http: OkHttpClient,
    url: String,
    headers: Map<String, String>,
): T = withContext(Dispatchers.IO) {
    val req = Request.Builder().url(url).headers(headers).build()
    // use closes the response even when a non-success status throws.
    http.newCall(req).execute().use { resp ->
        if (!resp.isSuccessful) throw HttpStatusException(resp.code, url)
        json.decodeFromString<T>(resp.body.string())
    }
}
