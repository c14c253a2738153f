// Stand-in for plex.tv: PIN sign-in (a PIN is linked by a user action, as a person does at
// plex.tv/link) and the account's server list.
package com.belverio.stubs

import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class PlexTvStub(private val data: StubData) {
    /** The account's token, handed out once a PIN is linked. */
    val token = "plex-account-token"
    private val ids = AtomicLong(1000)
    private val pins = LinkedHashMap<Long, Pair<String, Boolean>>()
    /** While false, plex.tv answers nothing but 503, as when it can't be reached. */
    @Volatile var up = true
    /** How many servers the account has (0, 1, or more). */
    @Volatile var servers = 1
    /** While false, the account's token is refused, as after it was revoked. */
    @Volatile var acceptsToken = true

    fun reset() { synchronized(pins) { pins.clear() }; up = true; servers = 1; acceptsToken = true }

    /** Links the newest PIN to the account, as the user does at plex.tv/link. */
    fun linkPin(): Boolean = synchronized(pins) {
        val id = pins.keys.lastOrNull() ?: return false
        pins[id] = pins.getValue(id).first to true
        Stubs.log("plex.tv: PIN ${pins.getValue(id).first} linked")
        true
    }

    fun handle(c: Call) {
        if (!up) return c.status(503)
        val pin = Regex("/api/v2/pins/(\\d+)").matchEntire(c.path)
        when {
            c.path == "/api/v2/pins" && c.method == "POST" -> {
                val id = ids.incrementAndGet()
                val code = (1..4).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")
                synchronized(pins) { pins[id] = code to false }
                c.json(pinJson(id, code, false))
            }
            pin != null -> {
                val id = pin.groupValues[1].toLong()
                val (code, linked) = synchronized(pins) { pins[id] } ?: return c.status(404)
                c.json(pinJson(id, code, linked))
            }
            c.path == "/api/v2/resources" -> {
                if (c.header("X-Plex-Token") != token || !acceptsToken) return c.status(401)
                c.json(buildJsonArray {
                    repeat(servers) { n ->
                        addJsonObject {
                            put("name", if (n == 0) data.plex.name else "${data.plex.name} ${n + 1}")
                            put("clientIdentifier", if (n == 0) data.plex.machineId else "${data.plex.machineId}-$n")
                            put("provides", "server")
                            put("accessToken", Stubs.plex.token)
                            putJsonArray("connections") {
                                // A relay and a remote address that don't answer, and the local one that does.
                                add(connection("https://127.0.0.3:32443", "https", local = false, relay = true))
                                add(connection("http://127.0.0.2:${Stubs.PLEX_PORT + 1}", "http", local = false, relay = false))
                                add(connection("http://127.0.0.1:${Stubs.PLEX_PORT}", "http", local = true, relay = false))
                            }
                        }
                    }
                    addJsonObject { put("name", "Phone"); put("clientIdentifier", "phone-1"); put("provides", "client,player") }
                })
            }
            else -> c.status(404)
        }
    }

    private fun pinJson(id: Long, code: String, linked: Boolean) = buildJsonObject {
        put("id", id); put("code", code); put("expiresIn", 900)
        put("authToken", if (linked) JsonPrimitive(token) else JsonNull)
    }

    private fun connection(uri: String, protocol: String, local: Boolean, relay: Boolean) = buildJsonObject {
        put("uri", uri); put("protocol", protocol); put("local", local); put("relay", relay); put("IPv6", false)
    }
}
