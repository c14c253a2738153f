package com.belverio.tv.store

import android.content.Context
import com.belverio.tv.net.json
import java.util.UUID
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.serialization.KSerializer

/**
 * What the app keeps on the device: its client id, the login in use, the menu server, and the
 * stops and menu sessions per title. Objects are stored as JSON.
 */
class Settings(context: Context) {
    private val prefs = context.getSharedPreferences("belverio", Context.MODE_PRIVATE)

    /** This device's id towards the servers: made on first use, then kept. */
    val clientId: String = prefs.getString("clientId", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("clientId", it).apply() }

    /** "plex" or "jellyfin": the backend the kept login belongs to. */
    var sourceKind: String? by stored("sourceKind", null)
    var plexToken: String? by stored("plexToken", null)
    /** The clientIdentifier of the Plex server picked last. */
    var serverId: String? by stored("serverId", null)
    var lastServer: LastServer? by stored("lastServer", LastServer.serializer())
    var jellyfin: JellyfinLogin? by stored("jellyfin", JellyfinLogin.serializer())
    /** The menu server's URL, saved once its index has loaded. */
    var assetServer: String? by stored("assetServer", null)

    fun stopOf(key: String): Stop? = read("stop:$key", Stop.serializer())
    fun rememberStop(key: String, stop: Stop) = write("stop:$key", Stop.serializer(), stop)
    fun forgetStop(key: String) = prefs.edit().remove("stop:$key").apply()

    fun sessionOf(key: String): KeptSession? = read("session:$key", KeptSession.serializer())
    fun rememberSession(key: String, session: KeptSession) = write("session:$key", KeptSession.serializer(), session)

    /** Forgets the login in use; the client id, the menu server, stops and sessions stay. */
    fun signOut() {
        prefs.edit().apply { listOf("sourceKind", "plexToken", "serverId", "lastServer", "jellyfin").forEach(::remove) }.apply()
    }

    /** A value under [key]: plain text without a [serializer], else JSON. Null removes it. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> stored(key: String, serializer: KSerializer<T>?) = object : ReadWriteProperty<Any?, T?> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): T? =
            if (serializer == null) prefs.getString(key, null) as T? else read(key, serializer)
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) =
            if (serializer == null) prefs.edit().putString(key, value as String?).apply() else write(key, serializer, value)
    }

    /** A value that no longer decodes counts as absent. */
    private fun <T> read(key: String, serializer: KSerializer<T>): T? =
        prefs.getString(key, null)?.let { runCatching { json.decodeFromString(serializer, it) }.getOrNull() }

    private fun <T> write(key: String, serializer: KSerializer<T>, value: T?) =
        prefs.edit().putString(key, value?.let { json.encodeToString(serializer, it) }).apply()
}
