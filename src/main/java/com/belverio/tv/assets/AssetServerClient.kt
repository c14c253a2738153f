package com.belverio.tv.assets

import com.belverio.tv.net.Http
import com.belverio.tv.net.json

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Client for the asset server: every request goes to [baseUrl] carrying the [auth] headers;
 * [kind] names the sign-in in error messages.
 */
class AssetServerClient(
    val baseUrl: String,
    private val auth: Map<String, String>,
    private val kind: String,
    private val http: OkHttpClient = Http.client,
) {
    /**
     * Runs on the IO dispatcher because get blocks; refresh adds a bare "?refresh" query.
     */
    suspend fun index(refresh: Boolean = false): CatalogIndex = withContext(Dispatchers.IO) {
        get("/v1/index" + if (refresh) "?refresh" else "").use { rsp ->
            if (rsp.code == 401) {
                // A 401 is checked before isSuccessful so a rejected sign-in gets its own message.
                throw IOException("The asset server didn't accept this $kind sign-in.")
            }
            if (!rsp.isSuccessful) throw IOException("Asset server answered HTTP ${rsp.code}")
            // Read inside use, so the response is closed even when decoding throws.
            json.decodeFromString(CatalogIndex.serializer(), rsp.body.string())
        }
    }

    /** One authenticated request against [baseUrl]; the caller owns the response. */
    @Throws(IOException::class)
    fun get(path: String, range: String? = null): Response = http.newCall(
        Request.Builder()
            .url("${baseUrl.trimEnd('/')}$path")
            .apply { auth.forEach { (k, v) -> header(k, v) } }
            .apply { if (range != null) header("Range", range) }
            .build(),
    ).execute()
}
