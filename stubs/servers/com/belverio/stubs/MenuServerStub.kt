// Stand-in for a menu server: /v1/health, the /v1/index of the manifests in stubs/data/menus, and
// each manifest at its URL. A Jellyfin stand-in serves the same under /OpenVideoMenu.
package com.belverio.stubs

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class MenuServerStub(private val dir: File) {
    /** The name the server advertises itself under on the network. */
    val serviceName = "Stand-in menus"
    @Volatile var up = true

    fun reset() { up = true }

    private fun manifests() = dir.listFiles { f -> f.name.endsWith(".json") }.orEmpty().sortedBy { it.name }
        .map { Json.parseToJsonElement(it.readText()).jsonObject }

    fun handle(c: Call, path: String = c.path) {
        if (!up) return c.status(503)
        if (path == "/v1/health") return c.json(buildJsonObject { put("api", "1"); put("format", "openvideomenu") })
        // Anything else that carries no sign-in of a media server is refused.
        if (c.header("Authorization") == null && c.header("X-Plex-Token") == null) return c.status(401)
        when {
            path == "/v1/index" -> c.json(buildJsonObject {
                put("api", "1"); put("format", "openvideomenu"); put("manifests", JsonArray(manifests()))
            })
            path.startsWith("/v1/manifests/") ->
                manifests().firstOrNull { it["url"]?.jsonPrimitive?.content == path }?.let { c.json(it) } ?: c.status(404)
            else -> c.status(404)
        }
    }
}
