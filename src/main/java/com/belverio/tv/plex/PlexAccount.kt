package com.belverio.tv.plex

import com.belverio.tv.net.Http
import com.belverio.tv.net.json
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

private const val PLEX_TV = "https://plex.tv"

/** The plex.tv side of a Plex account: PIN sign-in and the servers the account can use. */
class PlexAccount(private val identity: PlexIdentity, private val http: OkHttpClient = Http.client) {

    /** A new PIN, whose code the user links to their account at plex.tv/link. */
    suspend fun createPin(): PlexPin = withContext(Dispatchers.IO) {
        val url = "$PLEX_TV/api/v2/pins"
        val request = headers(Request.Builder().url(url), identity.headers()).post(FormBody.Builder().build()).build()
        http.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) throw HttpStatusException(resp.code, url)
            json.decodeFromString(PlexPin.serializer(), resp.body.string())
        }
    }

    /** The account's token once [pin] has been linked, else null. */
    suspend fun checkPin(pin: PlexPin): String? =
        getJson<PlexPin>(http, "$PLEX_TV/api/v2/pins/${pin.id}", identity.headers()).authToken

    /** The Plex servers the account behind [token] can use. */
    suspend fun servers(token: String): List<PlexResource> =
        getJson<List<PlexResource>>(http, "$PLEX_TV/api/v2/resources?includeHttps=1&includeRelay=1", identity.headers(token))
            .filter { "server" in it.provides.split(',') }
}
