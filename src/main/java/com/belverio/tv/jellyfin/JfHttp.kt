package com.belverio.tv.jellyfin

import com.belverio.tv.net.Http
import com.belverio.tv.net.json
import com.belverio.tv.plex.HttpStatusException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Minimal HTTP transport for the Jellyfin server, sending the Jellyfin
 * `Authorization` header and accepting JSON responses.
 */
internal class JfHttp(
    val baseUrl: String,
    val deviceId: String,
    var token: String? = null,
    val http: OkHttpClient = Http.client,
) {
    /**
     * Headers are rebuilt on every call, so a token assigned after construction takes effect on
     * the next request.
     */
    fun getHeaders(): Map<String, String> = mapOf(
        "Authorization" to jellyfinAuthorization(deviceId, token),
        "Accept" to "application/json",
    )

    /**
     * Build an absolute URL. Query values are `toString()`-ed and null values
     * are skipped.
     *
     * Paths are set via `encodedPath` after the base URL's own path (a server
     * behind a reverse proxy may sit under one), so the path string is used as
     * given without further escaping.
     */
    fun url(path: String, vararg params: Pair<String, Any?>): String =
        baseUrl.toHttpUrl().let { it.newBuilder().encodedPath(it.encodedPath.trimEnd('/') + path) }.apply {
            // Unlike the path, query keys and values are escaped here.
            params.forEach { (k, v) -> if (v != null) addQueryParameter(k, v.toString()) }
        }.build().toString()

    /**
     * GET/POST `url`, throwing `HttpStatusException` (carrying the status code)
     * on a non-2xx response.
     */
    suspend fun call(url: String, body: String? = null): String = withContext(Dispatchers.IO) {
        val b = Request.Builder().url(url)
        getHeaders().forEach { (k, v) -> b.header(k, v) }
        // A non-null body turns the request into a POST with a JSON content type; without one, the
        // builder's default method GET is used.
        body?.let { b.post(it.toRequestBody("application/json".toMediaType())) }
        // The response is closed by `use` on every path, including the thrown status error, so the
        // connection is always released.
        http.newCall(b.build()).execute().use { resp ->
            if (!resp.isSuccessful) throw HttpStatusException(resp.code, url)
            resp.body.string()
        }
    }

    /** GET `path` and deserialize the JSON response into [T]. */
    suspend inline fun <reified T> get(path: String, vararg params: Pair<String, Any?>): T =
        json.decodeFromString<T>(call(url(path, *params)))

    /** POST [body] JSON to `path` and deserialize the JSON response into [T]. */
    suspend inline fun <reified T> post(path: String, body: String, vararg params: Pair<String, Any?>): T =
        json.decodeFromString<T>(call(url(path, *params), body))
}
