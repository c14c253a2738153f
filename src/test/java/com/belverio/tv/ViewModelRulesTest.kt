/*
 * Drives AppViewModel directly, without UI, against the Stubs Plex server. It checks when a
 * playback stop is kept or cleared, whether a kept stop or the server's resume point wins, that a
 * library tab loads once, and, for titles with a menu, which resume is offered and what session
 * the menu gets. Each test builds its view model after Stubs.start and Device.install and gives it
 * a PlexSource, then lets the view model's work finish by idling the main looper. Stops and
 * sessions are read back from Settings under "server|"-prefixed keys.
 */
package com.belverio.tv

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.belverio.stubs.Device
import com.belverio.stubs.Stubs
import com.belverio.tv.assets.CatalogEntry
import com.belverio.tv.media.Item
import com.belverio.tv.media.ItemType
import com.belverio.tv.media.Library
import com.belverio.tv.media.LibraryKind
import com.belverio.tv.media.MediaFile
import com.belverio.tv.media.Playable
import com.belverio.tv.plex.PlexIdentity
import com.belverio.tv.plex.PlexServer
import com.belverio.tv.plex.PlexSource
import com.belverio.tv.net.json
import com.belverio.tv.store.KeptSession
import com.belverio.tv.store.Settings
import com.belverio.tv.store.Stop
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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
    /**
     * A movie the server resumes at 3 s, with one file.
     */
    private val movie = Item("102", ItemType.MOVIE, "Arrival Day", resumeSeconds = 3.0,
        files = listOf(MediaFile("0:0:/library/parts/1021/1/file.mp4", "/m/a.mp4", "h264", "mp4")))
    private lateinit var vm: AppViewModel

    @Before
    fun start() {
        Stubs.start()
        Device.install()
        vm = AppViewModel(app)
        vm.source = PlexSource(PlexServer("Plex", "id", "http://127.0.0.1:${Stubs.PLEX_PORT}", Stubs.plex.token, PlexIdentity("c")))
    }

    /**
     * Polls up to 500 rounds of 10 ms, idling the main looper so posted work runs; it returns
     * quietly if the job is still running.
     */
    private fun Job.finish() {
        repeat(500) { if (!isCompleted) { ShadowLooper.idleMainLooper(); Thread.sleep(10) } }
    }

    /** Where the request being played starts, once the player shows. */
    private fun startedAt(): Double {
        // Waits the same way until the screen is Play, then reads where the request starts.
        repeat(500) { if (vm.screen.value !is Screen.Play) { ShadowLooper.idleMainLooper(); Thread.sleep(10) } }
        return (vm.screen.value as Screen.Play).request.startSeconds
    }

    @Test
    fun aStopIsKeptOnlyPastFiveSecondsAfterTenOfPlayingAndTheEndClearsIt() {
        // Without a position on the server, starting keeps no stop.
        vm.play(movie.copy(resumeSeconds = 0.0), 0.0).finish()
        // A menu's media played at an angle that is another item keeps its stop for the menu's media.
        val entry = json.decodeFromString(CatalogEntry.serializer(), java.io.File("stubs/data/menus/night-harbor.json").readText())
        // The menu's "feature" media is item 101, while its angle list below maps angle 1 to item
        // 102.
        val film = Playable(Item("101", ItemType.MOVIE, "Night Harbor"), movie.files[0])
        val menu = OpenMenu("Night Harbor", entry, mapOf("feature" to film), null, mapOf("feature" to listOf(Playable(movie, movie.files[0]))))
        // Angle 1 plays item 102, so the stops that follow are kept under 102.
        assertNotNull(runBlocking { vm.requestFor(menu, "feature", 0.0, angle = 1) })
        // 7 s is past five, but ten seconds of playing have not yet passed.
        vm.directProgress(7.0)
        assertNull(settings.stopOf("server|102"))
        // The app reads the real clock: ten seconds of playing must pass.
        Thread.sleep(10_100)
        // After the wait, 4 s is still not past five.
        vm.directProgress(4.0)
        assertNull(settings.stopOf("server|102"))
        vm.directProgress(7.0)
        assertEquals(7.0, settings.stopOf("server|102")!!.position, 0.0)
        // The menu's media keeps its own stop, under 101, at 8 s.
        vm.menuTitleFinished(menu, "feature", 8.0, false, null, null)
        assertEquals(8.0, settings.stopOf("server|101")!!.position, 0.0)
        // Reaching the end clears the stop under 102.
        vm.playFinished(null, ended = true)
        assertNull(settings.stopOf("server|102"))
    }

    @Test
    fun ourStopWinsUnlessTheServerSawAPlayMoreThanAMinuteAfterIt() {
        val now = System.currentTimeMillis()
        settings.rememberStop("server|102", Stop(7.0, atMs = now))
        // The server saw a play 30 s after our stop, within a minute, so our 7 s wins.
        vm.open(Tile.Media(movie.copy(lastPlayedMs = now + 30_000), null)).finish()
        assertEquals(7.0, startedAt(), 0.0)
        // Leaves the player so the next open starts fresh.
        vm.back()
        // Now 120 s after, so the server's 3 s resume wins.
        vm.open(Tile.Media(movie.copy(lastPlayedMs = now + 120_000), null)).finish()
        assertEquals(3.0, startedAt(), 0.0)
    }

    @Test
    fun aLibraryTabLoadsOnce() {
        val tab = BrowseTab.Libraries(Library("1", "Movies", LibraryKind.MOVIES))
        Stubs.drain()
        vm.loadTab(tab).finish()
        vm.loadTab(tab).finish()
        // The second load sends no request: only one letters request reaches the server.
        assertEquals(1, Stubs.drain().count { it.endsWith("/firstCharacter") })
        // The letter bar selects its first key, "#".
        assertEquals("#", vm.letters.value.getValue(tab.id).selected?.key)
    }
}

/** The resume offer of a title with a menu, and the session handed to the menu. */
@RunWith(RobolectricTestRunner::class)
class MenuSessionRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val settings = Settings(app)
    private val entry = json.decodeFromString(CatalogEntry.serializer(), java.io.File("stubs/data/menus/night-harbor.json").readText())
    private val film = Item("101", ItemType.MOVIE, "Night Harbor")

    private fun askedWith(stopAt: Double, keptAt: Double): Screen.Menu {
        Stubs.start()
        Device.install()
        val vm = AppViewModel(app)
        vm.source = PlexSource(PlexServer("Plex", "id", "http://127.0.0.1:${Stubs.PLEX_PORT}", Stubs.plex.token, PlexIdentity("c")))
        // A stop with audio 2, so the offer must carry that track.
        settings.rememberStop("server|101", Stop(stopAt, audio = 2, atMs = 5))
        val kept = buildJsonObject { put("lastStop", buildJsonObject { put("media", "feature"); put("position", keptAt) }) }
        // The session kept for the menu, with its own lastStop at keptAt.
        settings.rememberSession("server|night-harbor", KeptSession("1", kept, 0))
        // Waits, as finish does above, for the open to complete.
        vm.open(Tile.Media(film, entry)).let { job -> repeat(500) { if (!job.isCompleted) { ShadowLooper.idleMainLooper(); Thread.sleep(10) } } }
        val ask = vm.screen.value as Screen.ResumeAsk
        // Only the opened film has a stop, so it alone is offered, with its remembered tracks.
        assertEquals(listOf("feature" to stopAt), ask.resumes.map { it.mediaId to it.position })
        assertEquals(2, ask.resumes.single().audio)
        // Choosing the resume opens the menu screen with the session to hand over.
        vm.resumeChosen(ask.resumes.single())
        return vm.screen.value as Screen.Menu
    }

    /**
     * Reads lastStop.position from the session handed to the menu.
     */
    private fun Screen.Menu.lastStopPosition() =
        ((open.session!!["lastStop"] as JsonObject)["position"] as JsonPrimitive).content.toDouble()

    @Test
    fun aResumeHandedToTheMenuKeepsALastStopWithinTwoSecondsAndReplacesAFartherOne() {
        // 101.5 is within two seconds of the kept 100, so the session's lastStop stays at 100.
        val near = askedWith(stopAt = 101.5, keptAt = 100.0)
        assertTrue(near.open.resume)
        assertEquals(100.0, near.lastStopPosition(), 0.0)
        // The stop's audio 2 is passed to the menu's player as "@audio".
        assertEquals("2", ((near.open.session!!["player"] as JsonObject)["@audio"] as JsonPrimitive).content)
        // 102.5 is 2.5 s from 100, so the session's lastStop is replaced by the stop.
        assertEquals(102.5, askedWith(stopAt = 102.5, keptAt = 100.0).lastStopPosition(), 0.0)
    }
}
