package com.belverio.tv.net

import android.content.Context
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.Cache
import okhttp3.OkHttpClient

val json: Json = Json { ignoreUnknownKeys = true; explicitNulls = false; coerceInputValues = true }

/**
 * The one shared OkHttp client.
 *
 * Cleartext to non-local hosts is rejected in an interceptor.
 */
object Http {

  val client: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(8, TimeUnit.SECONDS)
    .readTimeout(20, TimeUnit.SECONDS)
    .addInterceptor(LocalCleartextOnly())
    .build()

  /** Short 3s deadlines for probes. */
  val probe: OkHttpClient = client.newBuilder()
    .connectTimeout(3, TimeUnit.SECONDS)
    .readTimeout(3, TimeUnit.SECONDS)
    .build()

  @Volatile private var assetClient: OkHttpClient? = null

  /**
   * The one client for asset bytes, created lazily with a 64 MiB disk cache
   * under the app's cache directory.
   */
  fun assets(context: Context): OkHttpClient =
    assetClient ?: synchronized(this) {
      assetClient ?: client.newBuilder()
        .cache(Cache(File(context.cacheDir, "asset-server"), 64 * 1024 * 1024L))
        .build().also { assetClient = it }
    }
}

/**
 * Is this host on the local network (loopback, private, link-local or shared
 * address space)?
 */
fun isLocalHost(host: String): Boolean {
  val h = host.trim().lowercase()
  if (h == "localhost" || h == "::1") return true
  if (h.contains(':')) // IPv6: link-local (fe80::/10), unique-local (fc00::/7)
    return h matches Regex("""^fe[89ab][0-9a-f]:.*""") || h matches Regex("""^f[cd][0-9a-f]{2}:.*""")
  val o = h.split('.').map { it.toIntOrNull() ?: return false }
  if (o.size != 4 || o.any { it !in 0..255 }) return false
  val (a, b) = o
  return a == 127 || a == 10 ||
    (a == 172 && b in 16..31) ||
    (a == 192 && b == 168) ||
    (a == 169 && b == 254) ||
    (a == 100 && b in 64..127) // shared address space (CGNAT)
}
