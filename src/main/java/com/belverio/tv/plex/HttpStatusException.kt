/*
 * An IOException that keeps the status code; its message cuts the URL at the first '?'.
 */
package com.belverio.tv.plex

import java.io.IOException

class HttpStatusException(
    val code: Int,
    url: String,
) : IOException("HTTP $code for ${url.substringBefore('?')}")
