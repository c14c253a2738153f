/*
 * Builds request headers that identify this client and device to the server and ask for JSON
 * replies.
 */
package com.belverio.tv.plex

import android.os.Build

class PlexIdentity(val clientId: String) {
    fun headers(token: String? = null): Map<String, String> = buildMap {
        put("Accept", "application/json")
        put("X-Plex-Product", "belverio")
        put("X-Plex-Version", "1.0.0-preview.2")
        put("X-Plex-Client-Identifier", clientId)
        put("X-Plex-Platform", "Android")
        put("X-Plex-Platform-Version", Build.VERSION.RELEASE)
        put("X-Plex-Device", Build.MODEL)
        put("X-Plex-Device-Name", "belverio (${Build.MODEL})")
        // The token header is added only when a token is passed, so the default call sends just
        // the identity headers.
        if (token != null) put("X-Plex-Token", token)
    }
}
