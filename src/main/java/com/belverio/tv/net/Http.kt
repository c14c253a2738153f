package com.belverio.tv.net

import android.content.Context
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.OkHttpClient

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
