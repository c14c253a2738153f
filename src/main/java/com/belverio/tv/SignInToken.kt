package com.belverio.tv

import com.belverio.tv.plex.PlexPin
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Poll a Plex PIN until the link is approved and return the token. Each tick is
 * best-effort: any failure of [PlexAccount.checkPin] counts as null, so a transient error doesn't
 * abort the wait. Cancellation is still passed on.
 */
internal suspend fun AppViewModel.signInToken(pin: PlexPin): String? {
    var token: String? = null
    while (token == null) {
        // Checks start 2 s after the call and repeat every 2 s with no limit; only a token or
        // cancellation ends the loop.
        delay(2000)
        token = try {
            account.checkPin(pin)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
    }
    return token
}
