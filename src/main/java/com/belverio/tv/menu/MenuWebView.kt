/*
 * Hosts a bundled menu page in a WebView and passes JSON messages both ways between the page and
 * the app. Requests are served only from packaged assets under /assets/ or proxied from
 * /asset-server/ to the AssetServerClient with any Range header forwarded, and every navigation
 * and other request is refused. The page must post through the openVideoMenuHost listener first,
 * because that message supplies the reply proxy that every host-to-page send needs; sends made
 * before then are dropped. Incoming messages become PageMessage values for onMessage, and a
 * renderer crash is reported through the same callback as a page error.
 */
package com.belverio.tv.menu

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewClientCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import androidx.webkit.JavaScriptReplyProxy
import com.belverio.tv.assets.AssetServerClient
import com.belverio.tv.net.json
import com.belverio.tv.player.CueWatch
import com.belverio.tv.player.HoldWatch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The one origin the asset loader serves on; it is also the only origin allowed to post messages
 * and the base of the page and manifest URLs.
 */
private const val ORIGIN = "https://appassets.androidplatform.net"

/**
 * Menu page host. A render-process crash is caught and reported as a menu error.
 */
@SuppressLint("SetJavaScriptEnabled")
class MenuWebView(
    context: Context,
    private val assets: AssetServerClient,
    private val onMessage: (PageMessage) -> Unit,
) : WebView(context) {

    /**
     * Maps ORIGIN/assets/ paths onto the app's packaged assets, so ORIGIN/assets/menu/host.html
     * serves menu/host.html.
     */
    private val loader = WebViewAssetLoader.Builder()
        .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(context))
        .build()
    /**
     * Taken from the most recent incoming message, so replies go to whichever frame posted last;
     * null until the page first posts.
     */
    private var reply: JavaScriptReplyProxy? = null

    init {
        setBackgroundColor(Color.BLACK)
        isFocusable = true
        isFocusableInTouchMode = true

        settings.apply {
            javaScriptEnabled = true
            // Lets page script start media playback without a key press.
            mediaPlaybackRequiresUserGesture = false
            // No file://, no content://, no general network; only appassets + the asset server.
            allowFileAccess = false
            allowContentAccess = false
            // With DOM storage off the page cannot persist anything itself; state that must
            // survive is carried by the session passed to init and by the page's session messages.
            domStorageEnabled = false
            setSupportZoom(false)
        }

        webViewClient = object : WebViewClientCompat() {
            // Deny every navigation; the page stays on the bundled host.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean = true

            // WebView calls this off the UI thread, so the blocking asset-server call in proxy
            // runs there.
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest,
            ): WebResourceResponse? {
                val url = request.url
                // Asset server proxy, forwarding the request's Range header.
                if (url.host == "appassets.androidplatform.net" &&
                    url.path?.startsWith("/asset-server/") == true
                ) {
                    // Header names are matched case-insensitively and the first match wins; with
                    // no Range header the full resource is requested.
                    val range = request.requestHeaders.entries
                        .firstOrNull { it.key.equals("Range", ignoreCase = true) }
                        ?.value
                    // The path is known non-null because startsWith matched;
                    // /asset-server/discs/a.json becomes /discs/a.json.
                    return proxy(url.path!!.removePrefix("/asset-server"), range)
                }
                // First-party bundled assets (menu page) only. Anything else denied.
                return loader.shouldInterceptRequest(url)
                    ?: WebResourceResponse("text/plain", "utf-8", 403, "Forbidden", emptyMap(), null)
            }

            // Report a dead renderer the same way as a page error.
            override fun onRenderProcessGone(
                view: WebView,
                detail: RenderProcessGoneDetail,
            ): Boolean {
                // A crashed renderer cannot answer, so the app is told through onMessage just as
                // if the page had sent an error message.
                onMessage(PageMessage.Error("The menu stopped unexpectedly."))
                // true = handled; the app keeps running.
                return true
            }
        }

        webChromeClient = object : WebChromeClient() {
            // A 1x1 bitmap with all pixels transparent replaces the default poster, so no
            // placeholder graphic appears before a video draws.
            override fun getDefaultVideoPoster(): Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }

        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // Throws IllegalStateException, so constructing the view fails outright on a WebView
            // without message-listener support.
            check(false) { "This device's WebView is too old." }
        }
        // The page sees an injected object named openVideoMenuHost and can post to it only from
        // ORIGIN.
        WebViewCompat.addWebMessageListener(
            this,
            "openVideoMenuHost",
            setOf(ORIGIN),
        ) { _, message, _, _, replyProxy ->
            reply = replyProxy
            // Only string payloads are handled; a message whose data is null is ignored, though
            // its reply proxy is still kept.
            message.data?.let { handle(it) }
        }
    }

    /** Load the bundled host page. */
    fun open() = loadUrl("$ORIGIN/assets/menu/host.html")

    /** While behind the player, the menu gives up focus and blocks its descendants. */
    fun setBehindPlayer(behind: Boolean) {
        isFocusable = !behind
        isFocusableInTouchMode = !behind
        // Blocking descendants stops focus from reaching elements inside the page while the player
        // is in front.
        descendantFocusability = if (behind) {
            ViewGroup.FOCUS_BLOCK_DESCENDANTS
        } else {
            ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
        // requestFocus runs only after focusability has been restored, since a view that is not
        // focusable cannot take focus.
        if (behind) clearFocus() else requestFocus()
    }

    // --- host -> page ---
    fun init(manifestPath: String, lastStop: LastStop?, session: JsonObject? = null, sessionVersion: String? = null, resume: Boolean = false) {
        send(buildJsonObject {
            put("type", "init")
            // The manifest is fetched through the proxy, so a manifestPath of /m.json becomes
            // ORIGIN/asset-server/m.json; the path needs its leading slash.
            put("manifestUrl", "$ORIGIN/asset-server$manifestPath")
            lastStop?.let { put("lastStop", json.encodeToJsonElement(LastStop.serializer(), it)) }
            // Session and version are sent together or not at all.
            if (session != null && sessionVersion != null) {
                put("session", session)
                put("sessionVersion", sessionVersion)
            }
            if (resume) put("resume", true)
        })
    }
    fun ended() = send(buildJsonObject { put("type", "ended") })
    fun stopped(position: Double) = send(buildJsonObject { put("type", "stopped"); put("position", position) })
    fun playError(message: String) = send(buildJsonObject { put("type", "playError"); put("message", message) })
    fun back() = send(buildJsonObject { put("type", "key"); put("key", "back") })
    fun key(name: String, position: Double? = null) = send(buildJsonObject {
        put("type", "key")
        put("key", name)
        // Position is included only when given.
        position?.let { put("position", it) }
    })

    // --- cue notifications ---
    fun cue(id: String) = send(buildJsonObject { put("type", "cue"); put("id", id) })
    fun cueEnd(id: String) = send(buildJsonObject { put("type", "cueEnd"); put("id", id) })

    /** Transparent background while the menu is drawn over video, black otherwise. */
    fun setOverVideo(over: Boolean) {
        setBackgroundColor(if (over) Color.TRANSPARENT else Color.BLACK)
    }

    private fun send(msg: JsonObject) {
        // Serialized to a JSON string; silently dropped while no reply proxy exists.
        reply?.postMessage(msg.toString())
    }

    private fun handle(text: String) {
        // Malformed JSON, or JSON that is not an object, is ignored.
        val obj = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
        // Reads a field's primitive content as text; numbers are then parsed from that text, so
        // both 2 and "2" are accepted.
        fun String.s() = obj[this]?.jsonPrimitive?.content
        // Unknown or missing types fall through with no effect.
        when (obj["type"]?.jsonPrimitive?.content) {
            "play" -> {
                // A play message without mediaId is ignored; other fields fall back to defaults
                // such as start 0.0 and an empty label.
                val mediaId = "mediaId".s() ?: return
                onMessage(PageMessage.Play(
                    mediaId = mediaId,
                    start = "start".s()?.toDoubleOrNull() ?: 0.0,
                    label = "label".s() ?: "",
                    audio = "audio".s()?.toDoubleOrNull()?.toInt(),
                    subtitle = "subtitle".s()?.toDoubleOrNull()?.toInt(),
                    angle = "angle".s()?.toDoubleOrNull()?.toInt(),
                    videoTrack = "videoTrack".s()?.toDoubleOrNull()?.toInt(),
                    end = "end".s()?.toDoubleOrNull(),
                    cues = (obj["cues"] as? JsonArray).orEmpty().mapNotNull { el ->
                        val c = el as? JsonObject ?: return@mapNotNull null
                        // Cues without an id are skipped; at, from and to are each optional.
                        val id = (c["id"] as? JsonPrimitive)?.content ?: return@mapNotNull null
                        CueWatch(
                            id = id,
                            at = (c["at"] as? JsonPrimitive)?.content?.toDoubleOrNull(),
                            from = (c["from"] as? JsonPrimitive)?.content?.toDoubleOrNull(),
                            to = (c["to"] as? JsonPrimitive)?.content?.toDoubleOrNull(),
                        )
                    },
                    segments = (obj["segments"] as? JsonArray).orEmpty().mapNotNull { el ->
                        val s = el as? JsonObject ?: return@mapNotNull null
                        // Segments without a mediaId are skipped; start defaults to 0.0.
                        val sMedia = (s["mediaId"] as? JsonPrimitive)?.content ?: return@mapNotNull null
                        PageSegment(
                            mediaId = sMedia,
                            start = (s["start"] as? JsonPrimitive)?.content?.toDoubleOrNull() ?: 0.0,
                            end = (s["end"] as? JsonPrimitive)?.content?.toDoubleOrNull(),
                            angle = (s["angle"] as? JsonPrimitive)?.content?.toDoubleOrNull()?.toInt(),
                            videoTrack = (s["videoTrack"] as? JsonPrimitive)?.content?.toDoubleOrNull()?.toInt(),
                        )
                    },
                    holds = (obj["holds"] as? JsonArray).orEmpty().mapNotNull { el ->
                        val h = el as? JsonObject ?: return@mapNotNull null
                        // A hold needs a numeric at or it is skipped; the page's for field becomes
                        // seconds and may be null.
                        HoldWatch(
                            at = (h["at"] as? JsonPrimitive)?.content?.toDoubleOrNull() ?: return@mapNotNull null,
                            seconds = (h["for"] as? JsonPrimitive)?.content?.toDoubleOrNull(),
                        )
                    },
                ))
            }
            "overlay" -> onMessage(PageMessage.Overlay(obj["showing"]?.jsonPrimitive?.content == "true"))
            "ready" -> onMessage(PageMessage.Ready)
            "session" -> {
                // Ignored unless session is an object and version is present.
                val session = obj["session"] as? JsonObject ?: return
                onMessage(PageMessage.Session(
                    version = "version".s() ?: return,
                    session = session,
                ))
            }
            "seek" -> onMessage(PageMessage.Seek("position".s()?.toDoubleOrNull() ?: return))
            "stop" -> onMessage(PageMessage.Stop)
            "exit" -> onMessage(PageMessage.Exit)
            "error" -> onMessage(PageMessage.Error("message".s() ?: "Menu error"))
            "endHold" -> onMessage(PageMessage.EndHold)
        }
    }

    /** Range-capable media/asset proxy. */
    private fun proxy(path: String, range: String?): WebResourceResponse {
        // Declared outside try so the catch block can close a response that was already opened.
        var resp: okhttp3.Response? = null
        return try {
            // Encodes everything except slashes, so /a b.mp4 is requested as /a%20b.mp4 with its
            // segments intact.
            resp = assets.get(Uri.encode(path, "/"), range)
            // Media parameters are dropped, so text/html; charset=utf-8 becomes text/html, and the
            // encoding argument is left null.
            val contentType = resp.header("Content-Type")?.substringBefore(';') ?: "application/octet-stream"
            val headers = mutableMapOf<String, String>()
            // Length and range headers are copied so a 206 partial response reaches the media
            // element with its Content-Range.
            resp.header("Content-Length")?.let { headers["Content-Length"] = it }
            resp.header("Accept-Ranges")?.let { headers["Accept-Ranges"] = it }
            resp.header("Content-Range")?.let { headers["Content-Range"] = it }
            // Keeps the WebView from caching proxied content.
            headers["Cache-Control"] = "no-cache"
            // On success the response is not closed here; the body stream is handed to the WebView
            // to read.
            WebResourceResponse(
                contentType, null, resp.code, resp.message.ifBlank { "OK" }, headers,
                resp.body.byteStream(),
            )
        } catch (_: Exception) {
            // Any failure, including a rejected status code from the constructor above, closes the
            // server's response and ends up as a bodiless 502.
            resp?.close()
            // Returned in place of any failure so the page sees a normal HTTP error instead of a
            // thrown exception.
            WebResourceResponse("text/plain", "utf-8", 502, "Bad Gateway", emptyMap(), null)
        }
    }
}
