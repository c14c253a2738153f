@file:JvmName("HttpKt")

package com.belverio.tv.net

import kotlinx.serialization.json.Json

val json: Json = Json { ignoreUnknownKeys = true; explicitNulls = false; coerceInputValues = true }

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
