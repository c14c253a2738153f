// Stand-ins for the parts of the TV that Robolectric lacks: network service discovery that finds the
// stand-in menu server, an H.264 decoder (Robolectric's ShadowMediaCodec), and the WebView's message
// channel to the menu page, which Robolectric's WebView doesn't have: it reports the feature, keeps
// the listener the app registers, lets a run post page messages as the menu page would, and shows
// what the app sends to the page.
package com.belverio.stubs

import android.content.Context
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaCrypto
import android.media.MediaFormat
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.view.InputDevice
import android.view.Surface
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.net.InetAddress
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowInputDevice
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowNsdManager
import org.robolectric.util.ReflectionHelpers

object Device {
    private const val MENU_SERVICE = "_openvideomenu._tcp"
    private val announced = mutableSetOf<Any>()
    /** How many times yet the decoder refuses to open, as on a file it claimed to play but can't. */
    @Volatile var decoderFailures = 0

    /** The remote, the D-pad input device its keys come from, as Compose's text fields ask for it. */
    val remote: InputDevice by lazy {
        ShadowInputDevice.makeInputDeviceNamed("Remote").also { ReflectionHelpers.setField(it, "mSources", InputDevice.SOURCE_DPAD) }
    }

    /** Sets up the decoder; call before the app starts, as the app reads the decoders once. */
    fun install() {
        announced.clear()
        MenuPage.clear()
        decoderFailures = 0
        val name = "stand-in.avc.decoder"
        val format = MediaFormat.createVideoFormat("video/avc", 1920, 1080)
        val profiles = listOf(CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileConstrainedBaseline,
            CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh)
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(format).setIsEncoder(false)
            .setProfileLevels(profiles.map { p -> CodecProfileLevel().apply { profile = p; level = CodecProfileLevel.AVCLevel51 } }.toTypedArray())
            .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
            .build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false).setCapabilities(capabilities).build())
        // "Decodes" a frame by handing on as much of the input as the output holds.
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(200_000, 200_000, object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(input: ByteBuffer, output: ByteBuffer) {
                val n = minOf(input.remaining(), output.remaining())
                output.put(input.duplicate().apply { limit(position() + n) })
                input.position(input.position() + n)
            }

            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                if (decoderFailures > 0) { decoderFailures--; error("the stand-in decoder fails on ${format.getString(MediaFormat.KEY_MIME)}") }
            }
        }))
    }

    /** Answers the app's discovery of menu servers with the stand-in one, as the network would. */
    fun announceMenus() {
        if (!Stubs.menus.up) return
        val nsd = ApplicationProvider.getApplicationContext<Context>().getSystemService(NsdManager::class.java)
        val shadow = Shadow.extract<ShadowNsdManager>(nsd)
        val found = NsdServiceInfo().apply { serviceName = Stubs.menus.serviceName; serviceType = MENU_SERVICE }
        for (listener in shadow.getDiscoveryListeners(MENU_SERVICE).orEmpty()) if (announced.add(listener)) listener.onServiceFound(found)
        for (callback in shadow.getServiceInfoCallbacks(found).orEmpty()) if (announced.add(callback)) {
            callback.onServiceUpdated(NsdServiceInfo().apply {
                serviceName = found.serviceName; serviceType = MENU_SERVICE; port = Stubs.MENU_PORT
                hostAddresses = listOf(InetAddress.getByName("127.0.0.1"))
            })
        }
    }
}

/** The menu page's side of the WebView's message channel. */
object MenuPage {
    private var listener: WebViewCompat.WebMessageListener? = null
    private var view: WebView? = null
    /** What the app sent to the page, oldest first. */
    val received = mutableListOf<String>()
    private val reply = object : JavaScriptReplyProxy() {
        override fun postMessage(message: String) { received += message; Stubs.log("menu page <- $message") }
        override fun postMessage(arrayBuffer: ByteArray) = postMessage(String(arrayBuffer))
    }

    fun clear() { listener = null; view = null; received.clear() }

    internal fun listen(webView: WebView, listener: WebViewCompat.WebMessageListener) { view = webView; this.listener = listener }

    /** Posts [json] to the app as the page would; false while no menu page is open. */
    fun post(json: String): Boolean {
        val l = listener ?: return false
        Stubs.log("menu page -> $json")
        l.onPostMessage(view!!, WebMessageCompat(json), Uri.parse("https://appassets.androidplatform.net"), true, reply)
        return true
    }
}

@Implements(WebViewFeature::class, isInAndroidSdk = false)
class ShadowWebViewFeature {
    companion object {
        @JvmStatic @Implementation
        fun isFeatureSupported(feature: String): Boolean = feature == WebViewFeature.WEB_MESSAGE_LISTENER
    }
}

@Implements(WebViewCompat::class, isInAndroidSdk = false)
class ShadowWebViewCompat {
    companion object {
        @JvmStatic @Implementation
        fun addWebMessageListener(webView: WebView, jsObjectName: String, allowedOriginRules: Set<String>, listener: WebViewCompat.WebMessageListener) =
            MenuPage.listen(webView, listener)
    }
}

