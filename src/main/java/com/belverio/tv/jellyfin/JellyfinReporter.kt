/*
 * Drains a channel of playback reports and posts each one as JSON to the Jellyfin session
 * endpoints. It stops at a "stopped" report or when the channel closes. The first report marks
 * playback start, later ones report progress, and a stopped report ends the session.
 */
package com.belverio.tv.jellyfin

import com.belverio.tv.media.Item
import com.belverio.tv.media.MediaFile
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun JellyfinSource.runReporter(
    queue: Channel<JellyfinReport>,
    item: Item,
    file: MediaFile,
    session: String,
    playMethod: String,
) {
    var first = true
    for (report in queue) {
        val body = buildJsonObject {
            put("ItemId", item.id)
            put("MediaSourceId", file.ref)
            put("PlaySessionId", session)
            // Jellyfin ticks: 10,000,000 per second.
            put("PositionTicks", (report.positionMs / 1000.0 * TICKS_PER_SECOND).toLong())
            put("IsPaused", report.state == "paused")
            put("CanSeek", true)
            put("PlayMethod", playMethod)
        }.toString()
        val path = when {
            report.state == "stopped" -> "/Sessions/Playing/Stopped"
            first -> "/Sessions/Playing"
            else -> "/Sessions/Playing/Progress"
        }
        // This is cleared even when the call fails, so a failed start is never retried. A report
        // that is already "stopped" skips the start call.
        first = false
        // Reporting is best-effort, but cancellation must still propagate.
        runCatching { http.call(http.url(path), body) }.onFailure {
            if (it is CancellationException) throw it
        }
        // Any reports still queued after stopped are left unread.
        if (report.state == "stopped") return
    }
}
