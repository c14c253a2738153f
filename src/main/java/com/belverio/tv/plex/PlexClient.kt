package com.belverio.tv.plex

import com.belverio.tv.net.getJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import okhttp3.OkHttpClient
import okhttp3.Request

private fun Request.Builder.headers(map: Map<String, String>): Request.Builder {
    map.forEach { (k, v) -> header(k, v) }
    return this
}

/**
 * execute blocks, so the call is moved onto the IO dispatcher.
 */
private suspend inline fun <reified T> OkHttpClient.getJson(
    url: String,
    headers: Map<String, String>,
): T = withContext(Dispatchers.IO) {
    val req = Request.Builder().url(url).headers(headers).build()
    // use closes the response even when a non-success status throws.
    newCall(req).execute().use { resp ->
        if (!resp.isSuccessful) throw HttpStatusException(resp.code, url)
        getJson().decodeFromString<T>(resp.body.string())
    }
}
