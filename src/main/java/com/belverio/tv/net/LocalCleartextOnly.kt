package com.belverio.tv.net

import java.io.IOException
import java.net.InetAddress
import okhttp3.Interceptor
import okhttp3.Response

/** Rejects plain http unless the host is local or resolves only to local addresses. */
internal class LocalCleartextOnly : Interceptor {
  override fun intercept(chain: Interceptor.Chain): Response {
    val url = chain.request().url
    if (url.isHttps || isLocalHost(url.host) || isLocalName(url.host))
      return chain.proceed(chain.request())
    throw IOException("Refusing plain http to non-local host ${url.host}")
  }

  private fun isLocalName(host: String): Boolean = runCatching {
    InetAddress.getAllByName(host).all { isLocalHost(it.hostAddress ?: "") }
  }.getOrDefault(false)
}
