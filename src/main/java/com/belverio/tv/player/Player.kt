package com.belverio.tv.player

import android.content.Context
import android.os.SystemClock
import android.util.Log
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

fun buildPlayer(
    context: Context,
    headers: Map<String, String>,
    clipHeaders: Map<String, Map<String, String>> = emptyMap(),
): ExoPlayer {
    val renderers = DefaultRenderersFactory(context).setExtensionRendererMode(
        // Use extension decoders when the device's own decoder can't handle the codec.
        DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON
    )
    val http = DefaultHttpDataSource.Factory()
        .setDefaultRequestProperties(headers)
        .setAllowCrossProtocolRedirects(false)
    // Without per-clip headers the plain HTTP factory is used, skipping per-request resolution.
    val dataSource = if (clipHeaders.isEmpty()) http else ResolvingDataSource.Factory(http) { spec ->
        // Each clip's URL gets its own extra headers, resolved per request.
        clipHeaders[spec.uri.toString()]?.let { spec.withAdditionalHeaders(it) } ?: spec
    }
    return ExoPlayer.Builder(context, renderers)
        .setMediaSourceFactory(DefaultMediaSourceFactory(dataSource))
        .build()
}

/** Apply our 1-based indices to ExoPlayer's own track groups: our audio/video indices
 *  count that type; our subtitle indices count supported subtitle tracks, where 0
 *  means off. */
fun selectTracks(
    params: TrackSelectionParameters,
    tracks: Tracks,
    audio: Int?,
    subtitle: Int?,
    video: Int? = null,
): TrackSelectionParameters {
    val builder = params.buildUpon()
    val videoGroups = tracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }
    // The video override is set only for a supported group; out-of-range or null indices leave the
    // current choice.
    if (video != null && video in 1..videoGroups.size) videoGroups[video - 1].let { group ->
        if (group.isSupported) builder.setOverrideForType(
            TrackSelectionOverride(group.mediaTrackGroup, 0),
        )
    }
    val audioGroups = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
    if (audio != null && audio in 1..audioGroups.size) {
        // The audio group is used without checking isSupported.
        builder.setOverrideForType(
            TrackSelectionOverride(audioGroups[audio - 1].mediaTrackGroup, 0),
        )
    }
    // Only supported text groups count, so subtitle indices skip tracks this device can't render.
    val subs = tracks.groups.filter { it.type == C.TRACK_TYPE_TEXT && it.isSupported }
    if (subtitle == 0) {
        builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
    } else if (subtitle != null && subtitle in 1..subs.size) {
        // Re-enable explicitly: a previous selection may have disabled the text
        // track type, and an override alone won't reach it.
        builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            .setOverrideForType(TrackSelectionOverride(subs[subtitle - 1].mediaTrackGroup, 0))
    }
    return builder.build()
}

/**
 * Start offset (s) of each of [segments] within the queue: the running total of the lengths before
 * it, e.g. clips 0–30 s and 10–40 s give [0, 30]. A segment with no end counts its real length once
 * [timeline] knows its item's duration, and as never ending until then.
 */
fun segmentOffsets(segments: List<Clip>, timeline: Timeline): List<Double> {
    var t = 0.0
    return segments.mapIndexed { i, s ->
        t.also {
            val known = if (i < timeline.windowCount) timeline.getWindow(i, Timeline.Window()).durationMs else C.TIME_UNSET
            t += s.endSeconds?.minus(s.startSeconds) ?: known.takeIf { it != C.TIME_UNSET }?.div(1000.0) ?: Double.MAX_VALUE
        }
    }
}

/**
 * Plays a [PlayRequest] and hands its [PlayerHandle] to [onReady].
 */
@androidx.annotation.OptIn(UnstableApi::class)
@Composable
fun VideoPlayer(
    request: PlayRequest,
    onReady: (PlayerHandle) -> Unit,
    onEnded: () -> Unit,
    onError: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts as `request`, but is swapped for a transcoded request when this TV
    // turns out not to decode the file.
    var active by remember(request) { mutableStateOf(request) }
    // Start offset (s) of each segment within the queue, before the player knows any length.
    val cumulative = remember(active) { segmentOffsets(active.segments, Timeline.EMPTY) }
    // Keyed on `active`, so a transcode swap builds a fresh player; the DisposableEffect keyed on
    // it releases the old one.
    val player = remember(active) {
        // Headers are looked up by exact URL string; segments sharing a URL keep the last one's
        // headers.
        buildPlayer(context, active.headers, active.segments.associate { it.url to it.headers })
            .apply {
                if (active.segments.isEmpty()) {
                    setMediaItem(
                        MediaItem.Builder().setUri(active.url).run {
                            // A transcode is played as HLS, so the media source factory is told
                            // the MIME type instead of guessing it from the URL.
                            if (active.transcoded) setMimeType(MimeTypes.APPLICATION_M3U8) else this
                        }.build(),
                        (active.startSeconds * 1000).toLong(),
                    )
                } else {
                    // One ExoPlayer for the whole queue, each segment clipped to its range.
                    val first = cumulative.indexOfLast { it <= active.startSeconds }.coerceAtLeast(0)
                    // Starts at the last segment whose offset is at or before startSeconds, at the
                    // remainder inside that clip; e.g. offsets [0, 30] and a 45 s start give
                    // segment 1 at 15000 ms.
                    setMediaItems(
                        active.segments.map {
                            MediaItem.Builder().setUri(it.url)
                                .setClippingConfiguration(MediaItem.ClippingConfiguration.Builder()
                                    .setStartPositionMs((it.startSeconds * 1000).toLong())
                                    .apply { it.endSeconds?.let { e -> setEndPositionMs((e * 1000).toLong()) } }
                                    .build())
                                .build()
                        },
                        first,
                        ((active.startSeconds - cumulative[first]) * 1000).toLong(),
                    )
                }
                playWhenReady = true
                prepare()
            }
    }

    // Pause when the app is stopped.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(player, lifecycle) {
        val appLifecycle = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) player.pause()
        }
        lifecycle.addObserver(appLifecycle)
        // Nothing is reported until playback has actually started.
        var started = false

        val report: (String) -> Unit = { state ->
            if (started) {
                // Position is kept at 0 or above, and an unknown or non-positive duration is
                // reported as 0.
                active.reporter?.report(state, player.currentPosition.coerceAtLeast(0),
                    player.duration.takeIf { it > 0 } ?: 0L)
            }
        }
        val listener = object : Player.Listener {
            private var reopens = 0
            private var reopenedAt = 0L

            /** See [transcodeInstead]. */
            private var fallingBack = false
            private var tracksApplied = false

            // Falls back to a server transcode from the current position, when the
            // request offers one and this is a single, untranscoded file.
            fun transcodeInstead(why: String): Boolean {
                val fallback = active.transcode ?: return false
                // Falls back at most once per listener: both a track check and a decoder error can
                // ask for it, and `fallingBack` is never cleared.
                if (active.transcoded || active.segments.isNotEmpty() || fallingBack) return false
                fallingBack = true
                // Position is 0 before anything plays, so the requested start is used then.
                val at = if (player.currentPosition > 0) player.currentPosition / 1000.0
                         else active.startSeconds
                Log.i("belverio", "$why: asking the server for a transcode from ${at}s")
                // Stops the file this device can't decode while the server request runs.
                player.stop()
                scope.launch {
                    // Any exception from the fallback counts as no transcode and ends in onError.
                    val retried = runCatching { fallback(at) }.getOrNull()
                    if (retried != null) active = retried
                    else onError("This TV can't play this video's format, and the server couldn't convert it.")
                }
                return true
            }

            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // The next queued file has its own tracks to apply.
                tracksApplied = false
            }

            override fun onTracksChanged(tracks: Tracks) {
                // Applies the selection once per media item, not on every later tracks change.
                if (tracksApplied || tracks.groups.isEmpty()) return
                val videoGroups = tracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }
                // The video track override follows the segment actually playing.
                val item = active.segments.getOrNull(player.currentMediaItemIndex)
                val video = item?.videoTrack ?: active.videoTrack
                // Needs at least one video group, so audio-only items pass; it fires only when
                // every video group is unsupported.
                if (videoGroups.isNotEmpty() && videoGroups.none { it.isSupported }) {
                    if (transcodeInstead("no video track this device can decode")) return
                    // Nothing left to try: a frozen picture is worse than an error.
                    player.stop()
                    onError("This TV can't play this video's format.")
                    return
                }
                tracksApplied = true
                player.trackSelectionParameters =
                    selectTracks(player.trackSelectionParameters, tracks,
                        audio = active.audioTrack, subtitle = active.subtitleTrack,
                        video = video)
            }

            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_ENDED) {
                    // Report before handing control back: the caller may navigate
                    // away from this screen inside onEnded().
                    report("stopped"); onEnded()
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) started = true
                // At the end, onPlaybackStateChanged has already reported "stopped".
                if (player.playbackState != Player.STATE_ENDED) report(if (isPlaying) "playing" else "paused")
            }

            override fun onPlayerError(error: PlaybackException) {
                val code = error.errorCode
                // Decoder errors (4001-4006) may still play as a server transcode.
                if (code in 4001 until 4007 &&
                    transcodeInstead("decoder error ${error.errorCodeName}")) return
                // IO errors (2000-2008).
                val ioError = code in 2000 until 2009

                val now = SystemClock.elapsedRealtime()
                // A minute after the last reopen counts as recovered.
                if (now - reopenedAt > 60_000L) reopens = 0
                // An IO error after playback has started gets up to two reopens.
                if (started && ioError && reopens < 2) {
                    reopens++; reopenedAt = now
                    Log.i("belverio", "playback broke off (${error.errorCodeName}) at " +
                        "${player.currentPosition} ms: opening it again (try $reopens)")
                    // Preparing again after an error reopens the same item; the player keeps its
                    // position.
                    player.prepare()
                    player.play()
                    return
                }
                val message = when (code) {
                    PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
                    PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
                    PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
                    -> "This TV can't play this video's format."
                    PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> {
                        // A cause of any other type gives a null status and the generic message.
                        val status = (error.cause as? HttpDataSource.InvalidResponseCodeException)
                            ?.responseCode
                        when (status) {
                            503, 404 -> "Plex says this file isn't available right now. " +
                                "Rescan the library in Plex, then try again."
                            401 -> "Plex refused access to this file. Try signing in again."
                            403 -> "The server owner hasn't allowed downloads for your account, " +
                                "which this app needs for now."
                            else -> "The media server couldn't send this file (${error.errorCodeName})."
                        }
                    }
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
                        "Couldn't reach the media server."
                    else -> "Playback failed: ${error.errorCodeName}"
                }
                onError(message)
            }
        }
        player.addListener(listener)
        onReady(PlayerHandle(player, active.segments))
        onDispose {
            // Leaving is also a stop.
            if (player.playbackState != Player.STATE_ENDED) report("stopped")
            lifecycle.removeObserver(appLifecycle)
            player.removeListener(listener)
            player.release()
        }
    }

    LaunchedEffect(player) {
        while (true) {
            // Not gated on `started`; it only reports while playing, with duration kept at 0 or
            // above.
            delay(10_000)
            // Progress report every ten seconds while playing.
            if (player.isPlaying) active.reporter?.report(
                "playing", player.currentPosition, player.duration.coerceAtLeast(0),
            )
        }
    }

    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            PlayerView(ctx).apply {
                this.player = player
                useController = true
                setShowSubtitleButton(true)
                keepScreenOn = true
                isFocusable = true
                isFocusableInTouchMode = true
                // When the controller hides, focus goes back to the view so remote keys keep
                // reaching it.
                setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility ->
                    if (visibility != View.VISIBLE) post { requestFocus() }
                })
                addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(v: View) {
                        // Posted so focus is requested once the view is actually in the window.
                        v.post { v.requestFocus() }
                    }
                    override fun onViewDetachedFromWindow(v: View) {}
                })
            }
        },
        update = { view -> if (view.player !== player) view.player = player },
    )
}
