// Stand-in servers for the hosts the app talks to, none of which can be had here: plex.tv, a Plex
// Media Server, a Jellyfin server (and the demo one), and a menu server. All listen on 127.0.0.1 and
// serve the small library described by stubs/data. plex.tv and the demo's host name resolve here
// through -Djdk.net.hosts.file=stubs/hosts and are answered over HTTPS with a certificate the JVM is
// told to trust (-Djavax.net.ssl.trustStore).
package com.belverio.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.JsonElement

/** Starts the stand-ins once per JVM and keeps what they received. */
object Stubs {
    const val PLEX_PORT = 32400
    const val JELLYFIN_PORT = 8096
    const val MENU_PORT = 8765
    val data = File("stubs/data")
    val library: StubData by lazy { StubData.load(File(data, "library.json")) }

    /** What the stand-ins received since the last [drain], one line a request or event. */
    private val received = ConcurrentLinkedQueue<String>()
    fun log(line: String) { received += line }
    fun drain(): List<String> = generateSequence { received.poll() }.toList()

    lateinit var plexTv: PlexTvStub
    lateinit var plex: PlexServerStub
    lateinit var jellyfin: JellyfinStub
    lateinit var demo: JellyfinStub
    lateinit var menus: MenuServerStub
    private var started = false

    @Synchronized
    fun start() {
        if (started) return reset()
        menus = MenuServerStub(File(data, "menus"))
        plex = PlexServerStub(library)
        plexTv = PlexTvStub(library)
        jellyfin = JellyfinStub(library, library.jellyfin)
        demo = JellyfinStub(library, library.demo)
        serve(http(PLEX_PORT), "plex") { plex.handle(it) }
        serve(http(JELLYFIN_PORT), "jellyfin") { jellyfin.handle(it) }
        serve(http(MENU_PORT), "menus") { menus.handle(it) }
        serve(https(443), "https") { c ->
            when (c.host) {
                "plex.tv" -> plexTv.handle(c)
                "demo.mediaserver.example" -> demo.handle(c)
                else -> c.status(404)
            }
        }
        jellyfin.answerDiscovery(JELLYFIN_PORT)
        started = true
    }

    /** Sets a switch of the stand-ins by its name in the start command's script; false for an unknown one. */
    fun set(name: String, value: Int): Boolean {
        when (name) {
            "plex-servers" -> plexTv.servers = value
            "part-status" -> plex.partStatus = value
            "stream-breaks" -> plex.streamBreaks = value
            "decoder-failures" -> Device.decoderFailures = value
            else -> return false
        }
        return true
    }

    /** Back to the sample data as loaded: no pins, logins, positions or reports. */
    fun reset() {
        plexTv.reset(); plex.reset(); jellyfin.reset(); demo.reset(); menus.reset()
        received.clear()
    }

    private fun http(port: Int): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 50)

    private fun https(port: Int): HttpsServer {
        val store = Certificates.keyStore()
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, Certificates.PASSWORD) }
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        return HttpsServer.create(InetSocketAddress("127.0.0.1", port), 50).apply { httpsConfigurator = HttpsConfigurator(tls) }
    }

    private fun serve(server: HttpServer, name: String, handler: (Call) -> Unit) {
        server.createContext("/") { ex ->
            val call = Call(ex)
            log("$name ${call.method} ${call.target}${if (call.body.isNotBlank()) " " + call.body.take(300) else ""}")
            runCatching { handler(call) }.onFailure { log("$name failed: $it"); runCatching { call.status(500) } }
            ex.close()
        }
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-$name").apply { isDaemon = true } }
        server.start()
    }
}

/** Makes the stand-ins' certificate for plex.tv and the demo host, and the trust store the JVM reads. */
object Certificates {
    val PASSWORD = "stand-in".toCharArray()
    private val dir = File("target/stubs")
    val keys = File(dir, "keys.p12")
    val trust = File(dir, "truststore.p12")

    fun keyStore(): KeyStore {
        if (!trust.exists()) {
            dir.mkdirs()
            keys.delete()
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            fun run(vararg args: String) = check(ProcessBuilder(keytool, *args).inheritIO().start().waitFor() == 0) { "keytool ${args[0]} failed" }
            val pass = String(PASSWORD)
            run("-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=plex.tv", "-ext", "SAN=dns:plex.tv,dns:demo.mediaserver.example",
                "-storetype", "PKCS12", "-keystore", keys.path, "-storepass", pass, "-keypass", pass)
            val cert = File(dir, "stand-in.cer")
            run("-exportcert", "-alias", "stand-in", "-keystore", keys.path, "-storepass", pass, "-file", cert.path)
            run("-importcert", "-noprompt", "-alias", "stand-in", "-file", cert.path,
                "-storetype", "PKCS12", "-keystore", trust.path, "-storepass", pass)
        }
        return KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, PASSWORD) } }
    }
}

/** One request to a stand-in, and the ways to answer it. */
class Call(private val ex: HttpExchange) {
    val method: String = ex.requestMethod
    val path: String = ex.requestURI.path
    val target: String = ex.requestURI.rawPath + (ex.requestURI.rawQuery?.let { "?$it" } ?: "")
    val host: String = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
    val query: Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
    val body: String = ex.requestBody.readAllBytes().decodeToString()

    fun header(name: String): String? = ex.requestHeaders.getFirst(name)

    fun json(value: JsonElement, status: Int = 200) = send(status, "application/json", value.toString().toByteArray())
    fun text(value: String, type: String = "text/plain") = send(200, type, value.toByteArray())
    fun status(code: Int) = send(code, "text/plain", ByteArray(0))

    /**
     * A file's bytes, honouring a single "bytes=a-b" Range. [breakOff] sends the first 60% of them,
     * two seconds later drops the connection.
     */
    fun file(file: File, type: String, breakOff: Boolean = false) {
        val all = file.readBytes()
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        val range = header("Range")?.let { Regex("bytes=(\\d*)-(\\d*)").find(it) }
        if (breakOff) {
            ex.responseHeaders.add("Content-Type", type)
            ex.sendResponseHeaders(200, all.size.toLong())
            ex.responseBody.write(all, 0, all.size * 6 / 10)
            ex.responseBody.flush()
            Thread.sleep(2000)
            return ex.close()
        }
        if (range == null) return send(200, type, all)
        val start = range.groupValues[1].toIntOrNull() ?: 0
        val end = (range.groupValues[2].toIntOrNull() ?: (all.size - 1)).coerceAtMost(all.size - 1)
        if (start >= all.size) return status(416)
        ex.responseHeaders.add("Content-Range", "bytes $start-$end/${all.size}")
        send(206, type, all.copyOfRange(start, end + 1))
    }

    /** A poster: a solid block in a colour of its own for each [key]. */
    fun poster(key: String, width: Int = 200, height: Int = 300) {
        val image = BufferedImage(width.coerceIn(1, 600), height.coerceIn(1, 900), BufferedImage.TYPE_INT_RGB)
        val hue = (key.hashCode() and 0xffff) / 65535f
        val g = image.createGraphics()
        g.color = java.awt.Color.getHSBColor(hue, 0.55f, 0.75f)
        g.fillRect(0, 0, image.width, image.height)
        g.dispose()
        val out = ByteArrayOutputStream()
        ImageIO.write(image, "png", out)
        send(200, "image/png", out.toByteArray())
    }

    private fun send(status: Int, type: String, data: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, if (data.isEmpty()) -1 else data.size.toLong())
        if (data.isNotEmpty()) ex.responseBody.use { it.write(data) }
    }
}
