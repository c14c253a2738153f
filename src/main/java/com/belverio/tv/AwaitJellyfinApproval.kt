package com.belverio.tv

import com.belverio.tv.jellyfin.JellyfinAccount
import com.belverio.tv.jellyfin.JfQuickConnect
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/** Poll Quick Connect until the request is approved; failed checks count as not yet approved. */
internal suspend fun awaitJellyfinApproval(account: JellyfinAccount, connect: JfQuickConnect): Boolean {
    while (true) {
        val granted = try {
            account.check(connect.secret).authenticated
        } catch (e: CancellationException) {
            // Rethrown so cancelling the caller stops polling instead of counting as not approved.
            throw e
        } catch (e: Throwable) {
            false
        }
        if (granted) return true
        // The first check runs at once and then every 3 s; only approval or cancellation exits.
        delay(3000)
    }
}
