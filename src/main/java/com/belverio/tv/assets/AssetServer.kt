package com.belverio.tv.assets

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import com.belverio.tv.net.Http
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import okhttp3.Request

/** Menu order: by title name, then Season, then Volume, then path — numbers
 *  are real integers, so S02V10 always lands after S02V9. */
val MenuOrder: Comparator<CatalogEntry> =
    compareBy<CatalogEntry>({ (it.title?.name ?: it.path).lowercase() })
        .thenBy(nullsFirst(naturalOrder<Int>())) { it.title?.season }
        .thenBy(nullsFirst(naturalOrder<Int>())) { it.title?.volume }
        .thenBy { it.path.lowercase() }

/** Where this file sits in its series, e.g. "Season 2 · Disc 10". */
val CatalogEntry.place: String
    get() = listOfNotNull(
        title?.season?.let { if (it == 0) "Specials" else "Season $it" },
        title?.volume?.let { v ->
            val kind = source?.kind
            val unit = if (kind == "dvd" || kind == "bluray") "Disc" else "Volume"
            "$unit $v"
        },
    ).joinToString(" · ")

fun CatalogEntry.menuName(fallback: String = "Menu"): String {
    val name = title?.name ?: fallback
    val place = this.place
    // For example "Name — Season 2 · Disc 10", or just "Name" when nothing is known about its
    // place.
    return if (place.isEmpty()) name else "$name — $place"
}

/** Resolve a discovered service to the first advertised address whose
 *  /v1/health answers, preferring IPv4, and publish the updated list. */
private fun publish(
    map: LinkedHashMap<String, DiscoveredServer>,
    scope: ProducerScope<List<DiscoveredServer>>,
    info: NsdServiceInfo,
) {
    val addrs = (if (Build.VERSION.SDK_INT >= 34) info.hostAddresses
                 else listOfNotNull(info.host))
        .mapNotNull { it.hostAddress }
        .sortedBy { it.contains(':') }
    val found = addrs.map { host ->
        if (host.contains(':')) "http://[${host.substringBefore('%')}]:${info.port}"
        else "http://$host:${info.port}"
    }.firstOrNull { url ->
        runCatching {
            Http.probe
                .newCall(Request.Builder().url("$url/v1/health").build())
                .execute().use { it.isSuccessful }
        }.getOrDefault(false)
    } ?: return
    // onServiceLost runs on an NSD thread while publish runs on the worker. The lock keeps each
    // update and its emitted snapshot consistent.
    synchronized(map) {
        // Keyed by service name, so a re-resolve replaces the entry but keeps its original list
        // position.
        map[info.serviceName] = DiscoveredServer(info.serviceName, found)
        scope.trySend(map.values.toList())
    }
}

/**
 * Browse _openvideomenu._tcp over Wi-Fi via Android NSD:
 * zero-config, no mDNS library. Emits the live cumulative server list
 * (resolved + health-probed) until the flow is cancelled, holding a
 * multicast lock so frames actually reach the Wi-Fi chip.
 */
fun discoverAssetServers(context: Context): Flow<List<DiscoveredServer>> = callbackFlow {
    val nsd = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    val lock = wifi.createMulticastLock("belverio-discovery").apply {
        // Not reference counted, so the single release in awaitClose always frees it.
        setReferenceCounted(false)
        acquire()
    }

    val map = LinkedHashMap<String, DiscoveredServer>()
    // Single thread that runs the service info callbacks and health probes. Once it is shut down,
    // what the system still delivers is dropped instead of thrown on the system's thread.
    val worker = ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue(), ThreadPoolExecutor.DiscardPolicy())
    // The info callbacks registered, unregistered when the flow closes.
    val callbacks = CopyOnWriteArrayList<NsdManager.ServiceInfoCallback>()

    val listener = object : NsdManager.DiscoveryListener {
        override fun onDiscoveryStarted(serviceType: String) = Unit
        override fun onDiscoveryStopped(serviceType: String) = Unit
        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit

        override fun onServiceFound(info: NsdServiceInfo) {
            if (Build.VERSION.SDK_INT >= 34) {
                // API 34+: subscribe to the service's own info callback — it
                // delivers current addresses now and updates on change.
                nsd.registerServiceInfoCallback(info, worker,
                    object : NsdManager.ServiceInfoCallback {
                        override fun onServiceUpdated(updated: NsdServiceInfo) {
                            worker.execute { publish(map, this@callbackFlow, updated) }
                        }
                        override fun onServiceLost() = Unit
                        override fun onServiceInfoCallbackRegistrationFailed(errorCode: Int) = Unit
                        override fun onServiceInfoCallbackUnregistered() = Unit
                    }.also { callbacks += it })
            } else {
                nsd.resolveService(info, object : NsdManager.ResolveListener {
                    // The platform resolves one service at a time and refuses the others, so a
                    // refused resolve is tried again a moment later.
                    override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {
                        if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE)
                            worker.execute { Thread.sleep(500); nsd.resolveService(info, this) }
                    }
                    override fun onServiceResolved(resolved: NsdServiceInfo) {
                        worker.execute { publish(map, this@callbackFlow, resolved) }
                    }
                })
            }
        }

        override fun onServiceLost(info: NsdServiceInfo) {
            synchronized(map) {
                map.remove(info.serviceName)
                trySend(map.values.toList())
            }
        }
    }

    nsd.discoverServices("_openvideomenu._tcp", NsdManager.PROTOCOL_DNS_SD, listener)
    // Emits an empty list at once so collectors get a value before any server answers.
    trySend(emptyList())
    awaitClose {
        // Failures from stopping discovery, or from unregistering a callback whose registration
        // failed, are swallowed so the lock release and worker shutdown below still run.
        runCatching { nsd.stopServiceDiscovery(listener) }
        callbacks.forEach { runCatching { nsd.unregisterServiceInfoCallback(it) } }
        lock.release()
        worker.shutdown()
    }
}
