package com.belverio.tv

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.belverio.stubs.Stubs
import com.belverio.tv.media.Item
import com.belverio.tv.media.ItemType
import com.belverio.tv.media.Library
import com.belverio.tv.media.LibraryKind
import com.belverio.tv.media.MediaFile
import com.belverio.tv.plex.PlexIdentity
import com.belverio.tv.plex.PlexServer
import com.belverio.tv.plex.PlexSource
import com.belverio.tv.store.Settings
import com.belverio.tv.store.Stop
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The view model's rules for stops, resume points and tab loads, on the stand-in Plex server. */
@RunWith(RobolectricTestRunner::class)
class ViewModelRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val settings = Settings(app)
    private val movie = Item("102", ItemType.MOVIE, "Arrival Day", resumeSeconds = 3.0,
        files = listOf(MediaFile("0:0:/library/parts/1021/1/file.mp4", "/m/a.mp4", "h264", "mp4")))
    private lateinit var vm: AppViewModel

    @Before
    fun start() {
        Stubs.start()
        vm = AppViewModel(app)
        vm.source = PlexSource(PlexServer("Plex", "id", "http://127.0.0.1:${Stubs.PLEX_PORT}", Stubs.plex.token, PlexIdentity("c")))
    }

    private fun Job.finish() {
        repeat(500) { if (!isCompleted) { ShadowLooper.idleMainLooper(); Thread.sleep(10) } }
    }

    /** Where the request being played starts, once the player shows. */
    private fun startedAt(): Double {
        repeat(500) { if (vm.screen.value !is Screen.Play) { ShadowLooper.idleMainLooper(); Thread.sleep(10) } }
        return (vm.screen.value as Screen.Play).request.startSeconds
    }

    @Test
    fun aStopIsKeptOnlyPastFiveSecondsAfterTenOfPlayingAndTheEndClearsIt() {
        // Without a position on the server, starting keeps no stop.
        vm.play(movie.copy(resumeSeconds = 0.0), 0.0).finish()
        vm.directProgress(7.0)
        assertNull(settings.stopOf("server|102"))
        // The app reads the real clock: ten seconds of playing must pass.
        Thread.sleep(10_100)
        vm.directProgress(4.0)
        assertNull(settings.stopOf("server|102"))
        vm.directProgress(7.0)
        assertEquals(7.0, settings.stopOf("server|102")!!.position, 0.0)
        vm.playFinished(null, ended = true)
        assertNull(settings.stopOf("server|102"))
    }

    @Test
    fun ourStopWinsUnlessTheServerSawAPlayMoreThanAMinuteAfterIt() {
        val now = System.currentTimeMillis()
        settings.rememberStop("server|102", Stop(7.0, atMs = now))
        vm.open(Tile.Media(movie.copy(lastPlayedMs = now + 30_000), null)).finish()
        assertEquals(7.0, startedAt(), 0.0)
        vm.back()
        vm.open(Tile.Media(movie.copy(lastPlayedMs = now + 120_000), null)).finish()
        assertEquals(3.0, startedAt(), 0.0)
    }

    @Test
    fun aLibraryTabLoadsOnce() {
        val tab = BrowseTab.Libraries(Library("1", "Movies", LibraryKind.MOVIES))
        assertEquals("lib:1", tab.id)
        Stubs.drain()
        vm.loadTab(tab).finish()
        vm.loadTab(tab).finish()
        assertEquals(1, Stubs.drain().count { it.endsWith("/firstCharacter") })
        assertEquals("#", vm.letters.value.getValue(tab.id).selected?.key)
    }
}
