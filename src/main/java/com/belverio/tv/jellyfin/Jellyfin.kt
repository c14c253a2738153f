/*
 * Builds the authorization header for Jellyfin requests and finds Jellyfin servers on the local
 * network. Discovery sends one UDP query, then collects JSON replies until a deadline, holding a
 * Wi-Fi multicast lock the whole time and releasing it in finally. Replies are keyed by server id,
 * and each server URL joins the reply's source IP with the port taken from the address the server
 * advertises.
 */
package com.belverio.tv.jellyfin

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import com.belverio.tv.net.json
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl

internal const val FIELDS = "Path,MediaSources"
/**
 * runReporter multiplies seconds by this, so 1.5 s becomes 15,000,000 ticks.
 */
internal const val TICKS_PER_SECOND = 1e7

/** Where the discovery query goes: the broadcast address, unless the setting names another. */
private val discoveryAddress: String get() = System.getProperty("belverio.jellyfin.discovery") ?: "255.255.255.255"

/** Builds the MediaBrowser authorization header value, with the token when one is given. */
fun jellyfinAuthorization(deviceId: String, token: String? = null): String {
    // Quotes inside values are replaced so the header stays parseable.
    fun q(s: String) = "\"" + s.replace("\"", "'") + "\""
    // With token "abc" the value ends in `, Token="abc"`; with no token the Token part is left out
    // entirely.
    return "MediaBrowser Client=" + q("belverio") +
        ", Device=" + q(Build.MODEL ?: "Android TV") +
        ", DeviceId=" + q(deviceId) +
        ", Version=" + q("1.0.0-preview.2") +
        (token?.let { ", Token=" + q(it) } ?: "")
}

/** LAN discovery via UDP broadcast. */
suspend fun discoverJellyfin(context: Context, timeoutMs: Int = 2500): List<FoundJellyfin> =
    withContext(Dispatchers.IO) {
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // The lock lets broadcast replies reach the device. Because it is not reference-counted,
        // the single release in finally frees it.
        val lock = wifi.createMulticastLock("belverio-jellyfin").apply {
            setReferenceCounted(false)
            acquire()
        }
        try {
            // Keyed by server id, so a server that answers more than once is listed once, with its
            // latest reply.
            val found = mutableMapOf<String, FoundJellyfin>()
            DatagramSocket().use { socket ->
                socket.broadcast = true
                // The short receive timeout lets the loop recheck the deadline, so a silent
                // network returns about timeoutMs plus up to 400 ms later.
                socket.soTimeout = 400
                val query = "who is JellyfinServer?".toByteArray()
                socket.send(
                    DatagramPacket(
                        query, query.size, InetAddress.getByName(discoveryAddress), 7359,
                    ),
                )
                val end = System.currentTimeMillis() + timeoutMs
                // The buffer is reused for each packet. A reply longer than 4096 bytes is cut off
                // and will most likely fail to parse.
                val buf = ByteArray(4096)
                while (System.currentTimeMillis() < end) {
                    val packet = DatagramPacket(buf, buf.size)
                    try {
                        socket.receive(packet)
                    } catch (e: SocketTimeoutException) {
                        continue
                    }
                    // A reply that is not valid JSON is skipped, but cancellation is rethrown.
                    val reply = try {
                        Result.success(
                            json.decodeFromString(
                                DiscoveryReply.serializer(),
                                String(packet.data, 0, packet.length),
                            ),
                        )
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        Result.failure(e)
                    }.getOrNull() ?: continue
                    val port = try {
                        Result.success(reply.address.toHttpUrl().port)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        Result.failure(e)
                    }.getOrDefault(8096)
                    // The URL uses the address the packet came from, not the host the server
                    // advertises.
                    val host = packet.address.hostAddress ?: continue
                    found[reply.id] = FoundJellyfin(reply.name, "http://$host:$port", reply.id)
                }
            }
            found.values.toList()
        } finally {
            lock.release()
        }
    }
