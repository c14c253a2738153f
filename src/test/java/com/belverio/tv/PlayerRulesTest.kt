/*
 * Checks two player helpers: selectTracks, which turns 1-based audio and subtitle picks into
 * TrackSelectionParameters, and PlayerHandle, which maps a position counted from the start of a
 * whole item onto a list of Clip segments and back. The track table holds one video, two audio and
 * two text groups, with the first text group unsupported, so subtitle counting must skip what the
 * device can't show. The second test uses a real ExoPlayer on a local file to cover a segment
 * whose end is left open.
 */
package com.belverio.tv

import androidx.media3.common.C
import android.net.Uri
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Timeline
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import com.belverio.tv.player.Clip
import com.belverio.tv.player.PlayerHandle
import com.belverio.tv.player.selectTracks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The player's rules: track picks by 1-based index within their type, and segment offsets. */
@RunWith(RobolectricTestRunner::class)
class PlayerRulesTest {
    /**
     * A one-format group; supported picks the format's support flag, and the group is neither
     * adaptive nor selected.
     */
    private fun group(id: String, mime: String, supported: Boolean = true) = Tracks.Group(
        TrackGroup(id, Format.Builder().setId(id).setSampleMimeType(mime).build()), false,
        intArrayOf(if (supported) C.FORMAT_HANDLED else C.FORMAT_UNSUPPORTED_TYPE), booleanArrayOf(false),
    )

    private val tracks = Tracks(listOf(
        group("video", MimeTypes.VIDEO_H264), group("audio-1", MimeTypes.AUDIO_AAC), group("audio-2", MimeTypes.AUDIO_AAC),
        group("text-unsupported", MimeTypes.TEXT_SSA, supported = false), group("text-1", MimeTypes.TEXT_VTT),
    ))

    /**
     * The ids of the groups that received an override.
     */
    private fun overridden(params: TrackSelectionParameters) = params.overrides.keys.map { it.id }

    @Test
    fun tracksArePickedByTheirIndexAmongTheirTypeAndSubtitleZeroIsOff() {
        val off = selectTracks(TrackSelectionParameters.DEFAULT, tracks, audio = 2, subtitle = 0)
        // Audio 2 is the second AAC group; subtitle 0 adds no override and disables the text type
        // instead.
        assertEquals(listOf("audio-2"), overridden(off))
        assertTrue(C.TRACK_TYPE_TEXT in off.disabledTrackTypes)
        // Subtitle 1 is the first one this device can show; it turns subtitles back on.
        val on = selectTracks(off, tracks, audio = null, subtitle = 1)
        // Subtitle 1 lands on text-1, not on the unsupported group listed before it.
        assertTrue("text-1" in overridden(on))
        assertFalse(C.TRACK_TYPE_TEXT in on.disabledTrackTypes)
        // Subtitle 5 has no matching track, so only the audio override is set.
        assertEquals(listOf("audio-2"), overridden(selectTracks(TrackSelectionParameters.DEFAULT, tracks, audio = 2, subtitle = 5)))
    }

    @Test
    fun positionsCountFromTheItemsStartAcrossSegments() {
        val player = ExoPlayer.Builder(ApplicationProvider.getApplicationContext()).build()
        // Two segments of 600 s and 900 s, so the item is 1500 s long.
        val handle = PlayerHandle(player, listOf(Clip("a", 0.0, 600.0), Clip("b", 0.0, 900.0)))
        // 750 s is 150 s past the first segment's 600 s, so the player moves to item 1 at 150,000
        // ms and the handle reads 750 back.
        handle.seekTo(750.0)
        assertEquals(1, player.currentMediaItemIndex)
        assertEquals(150_000L, player.currentPosition)
        assertEquals(750.0, handle.positionSeconds(), 0.001)
        // A segment without an end counts the length the player finds for it from its start (1 s).
        val clip = Uri.fromFile(File("stubs/data/media/clip.mp4").absoluteFile).toString()
        // The first segment starts at 1 s with no end; the second runs from 0 to 2 s.
        val open = PlayerHandle(player, listOf(Clip(clip, 1.0, null), Clip(clip, 0.0, 2.0)))
        // The player's items are set by hand to match the segments, the first clipped to start at
        // 1000 ms.
        player.setMediaItems(listOf(MediaItem.Builder().setUri(clip)
            .setClippingConfiguration(MediaItem.ClippingConfiguration.Builder().setStartPositionMs(1000).build()).build(),
            MediaItem.fromUri(clip)))
        player.prepare()
        val first = Timeline.Window()
        // Waits up to 500 rounds of 10 ms, idling the main looper, until the first window's
        // duration is known.
        repeat(500) { if (player.currentTimeline.getWindow(0, first).durationMs == C.TIME_UNSET) { ShadowLooper.idleMainLooper(); Thread.sleep(10) } }
        player.seekTo(1, 500)
        // The clipped window's length already excludes the skipped 1 s, so 0.5 s into the second
        // segment reads as that length plus 0.5.
        assertEquals(first.durationMs / 1000.0 + 0.5, open.positionSeconds(), 0.001)
        // Guards against a window that never got a length or got an absurd one.
        assertTrue(first.durationMs in 1..10_000)
        player.release()
    }
}
