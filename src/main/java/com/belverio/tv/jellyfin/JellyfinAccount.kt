/*
 * Wraps a Jellyfin server's public-info, Quick Connect and sign-in routes as suspend calls, and
 * decodes each JSON reply into a typed result. Both clients below get the same base URL and device
 * id. Name-and-password sign-in goes through its own client, and every other route goes through
 * the Http.probe one. The class keeps no state between calls beyond these two clients.
 */
package com.belverio.tv.jellyfin

import com.belverio.tv.net.Http
import com.belverio.tv.net.json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Jellyfin server operations: public info and the sign-in routes.
 */
class JellyfinAccount(baseUrl: String, deviceId: String) {

    /**
     * This client, built on Http.probe, serves publicInfo, the Quick Connect routes and the
     * baseUrl getter.
     */
    private val http = JfHttp(baseUrl.trimEnd(*charArrayOf()), deviceId, http = Http.probe)
    /**
     * This client uses JfHttp's default HTTP setting and is used only by authenticateByName.
     */
    private val signIn = JfHttp(baseUrl.trimEnd(*charArrayOf()), deviceId)
    /** The base URL the requests go to. */
    val baseUrl: String get() = http.baseUrl

    /** `/System/Info/Public`. */
    suspend fun publicInfo(): JfPublicInfo =
        json.decodeFromString(JfPublicInfo.serializer(), http.call(http.url("/System/Info/Public")))

    /** `/QuickConnect/Enabled`: whether the server reports Quick Connect as enabled. */
    suspend fun quickConnectEnabled(): Boolean =
        http.call(http.url("/QuickConnect/Enabled")).trim() == "true"

    /** `/QuickConnect/Initiate` with an empty body. */
    suspend fun initiate(): JfQuickConnect =
        json.decodeFromString(
            JfQuickConnect.serializer(),
            http.call(http.url("/QuickConnect/Initiate"), body = ""),
        )

    /** `/QuickConnect/Connect?secret=`. */
    suspend fun check(secret: String): JfQuickConnect =
        json.decodeFromString(
            JfQuickConnect.serializer(),
            http.call(http.url("/QuickConnect/Connect", "secret" to secret)),
        )

    /** `/Users/AuthenticateWithQuickConnect`. */
    suspend fun authenticate(secret: String): JfAuthResult {
        // The secret goes under the key "Secret", and toString turns the object into JSON text for
        // the request body.
        val body = buildJsonObject { put("Secret", secret) }.toString()
        return json.decodeFromString(
            JfAuthResult.serializer(),
            http.call(http.url("/Users/AuthenticateWithQuickConnect"), body = body),
        )
    }

    /** `/Users/AuthenticateByName`. */
    suspend fun authenticateByName(user: String, password: String): JfAuthResult {
        val body = buildJsonObject {
            // The user name is stored under the key "Username".
            put("Username", user)
            put("", password)
        }.toString()
        // Unlike every other route here, this request goes through the signIn client.
        return json.decodeFromString(
            JfAuthResult.serializer(),
            signIn.call(signIn.url("/Users/AuthenticateByName"), body = body),
        )
    }
}
