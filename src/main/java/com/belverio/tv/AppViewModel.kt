package com.belverio.tv

import com.belverio.tv.menu.LastStop
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put

/** Runs [block] and wraps its value or failure in a [Result]; cancellation is rethrown. */
inline fun <T> attempt(block: () -> T): Result<T> =
    try { Result.success(block()) } catch (e: CancellationException) { throw e } catch (e: Throwable) { Result.failure(e) }

private const val DEMO_URL = "https://demo.example"

private const val MOVIE_PAGE = 300

/** Returns this session with its lastStop set to [media] at [position]. */
private fun JsonObject.withLastStop(media: String, position: Double): JsonObject =
    JsonObject(this + ("lastStop" to buildJsonObject { put("media", media); put("position", position) }))

/** Whether the session's lastStop is already at [media], within two seconds of [position]. */
private fun resumesAt(session: JsonObject, media: String, position: Double): Boolean {
    val stop = session["lastStop"] as? JsonObject ?: return false
    // A missing or non-numeric position counts as 0.0. With stored 100.0, a position of 101.5
    // matches and 102.5 doesn't.
    return (stop["media"] as? JsonPrimitive)?.contentOrNull == media &&
        abs(((stop["position"] as? JsonPrimitive)?.doubleOrNull ?: 0.0) - position) <= 2.0
}

/**
 * The session to save when playback resumes: records the stop, and the chosen audio and
 * subtitle tracks under "player".
 */
private fun resumeSession(kept: JsonObject, r: Resume): JsonObject {
    // A stop within tolerance is kept unchanged, so small drift doesn't rewrite lastStop.
    val stored = if (resumesAt(kept, r.mediaId, r.position)) kept
        else kept.withLastStop(r.mediaId, r.position)
    // Other player entries are kept, and a non-object "player" is replaced by an empty map. A null
    // track leaves the old "@" value in place.
    val player = (stored["player"] as? JsonObject)?.toMutableMap() ?: mutableMapOf()
    r.audio?.let { player["@audio"] = JsonPrimitive(it) }
    r.subtitle?.let { player["@subtitle"] = JsonPrimitive(it) }
    return JsonObject(stored + ("player" to JsonObject(player)))
}

/** The session to save when a menu is entered, with [lastStop] recorded if it isn't already. */
private fun menuSession(kept: JsonObject, lastStop: LastStop?): JsonObject =
    if (lastStop == null || resumesAt(kept, lastStop.media, lastStop.position)) kept
    else kept.withLastStop(lastStop.media, lastStop.position)
