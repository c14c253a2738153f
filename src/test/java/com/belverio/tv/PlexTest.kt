/*
 * Runs the Plex flows end to end through AppDriver: PIN sign-in, server choice, failures, relaunch
 * with a kept login, and playback of a title played directly and of one needing a transcode.
 * Between steps the tests flip switches on Stubs.plexTv, Stubs.plex and Device to pick the case,
 * such as plex.tv being down, the number of servers, a refused token, a broken stream, an error
 * status for files or a decoder failure. Outcomes are read from screen texts, Settings and the
 * Stubs.drain log.
 */
package com.belverio.tv

import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.belverio.stubs.AppDriver
import com.belverio.stubs.Device
import com.belverio.stubs.Stubs
import com.belverio.tv.store.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Plex on the stand-in plex.tv and server: PIN sign-in, servers, coming back signed in, playback. */
@RunWith(RobolectricTestRunner::class)
class PlexTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app by lazy { AppDriver(compose) }
    private val settings get() = Settings(ApplicationProvider.getApplicationContext())

    @After fun close() = app.close()

    /**
     * Stops on the PIN screen before the PIN is linked, so a test can set the server count first.
     */
    private fun toPin() {
        app.start()
        app.click("Plex")
        assertTrue(app.waitFor("plex.tv/link"))
    }

    private fun signIn() = app.signInToPlex()

    @Test
    fun pinSignInKeepsTheLoginAndTheLocalAddress() {
        signIn()
        assertEquals("plex", settings.sourceKind)
        assertEquals(Stubs.plexTv.token, settings.plexToken)
        assertEquals(Stubs.library.plex.machineId, settings.serverId)
        // The relay and the remote address are passed over for the local one that answers.
        assertEquals("http://127.0.0.1:${Stubs.PLEX_PORT}", settings.lastServer?.url)
    }

    @Test
    fun unreachablePlexTvOffersTryAgainAndBackSignsOut() {
        app.start()
        // Set after start but before Plex is chosen, so the PIN request is the one that fails, and
        // its HTTP status shows in the message.
        Stubs.plexTv.up = false
        app.click("Plex")
        assertTrue(app.waitFor("Couldn't reach plex.tv: HTTP 503"))
        Stubs.plexTv.up = true
        app.click("Try again")
        assertTrue(app.waitFor("plex.tv/link"))
        // Back from the PIN screen returns to the source choice and clears the source kind.
        app.key(KeyEvent.KEYCODE_BACK)
        assertTrue(app.waitFor("Where is your library?"))
        assertNull(settings.sourceKind)
    }

    @Test
    fun severalServersAreOfferedToPick() {
        toPin()
        // Set before linking, since the server list is fetched after the PIN is linked.
        Stubs.plexTv.servers = 2
        Stubs.plexTv.linkPin()
        assertTrue(app.waitFor("Choose a Plex server"))
        app.click("${Stubs.library.plex.name} 2")
        assertTrue(app.waitFor("Menus from"))
        // The second listed server is named with " 2" and has the id ending in "-1".
        assertEquals("${Stubs.library.plex.machineId}-1", settings.serverId)
    }

    @Test
    fun anAccountWithoutServersFails() {
        toPin()
        Stubs.plexTv.servers = 0
        Stubs.plexTv.linkPin()
        assertTrue(app.waitFor("No Plex servers on this account."))
        // The failure screen's "Try again" starts again; "Sign out" forgets the login.
        Stubs.drain()
        app.click("Try again")
        assertTrue(app.waitFor("No Plex servers on this account."))
        // Try again really fetched the resource list again, not a remembered failure.
        assertTrue(Stubs.drain().any { it.startsWith("https GET /api/v2/resources") })
        app.click("Sign out")
        assertTrue(app.waitFor("Where is your library?"))
        assertNull(settings.plexToken)
    }

    @Test
    fun comingBackWithPlexTvDownAsksTheLastServer() {
        signIn()
        Stubs.plexTv.up = false
        Stubs.drain()
        // With plex.tv down on relaunch, the app still reaches Browse by asking the saved server
        // for its identity.
        app.restart()
        assertTrue(app.waitFor("Menus from"))
        assertTrue(Stubs.drain().contains("plex GET /identity"))
    }

    @Test
    fun aRefusedTokenAsksToSignInAgain() {
        signIn()
        Stubs.plexTv.acceptsToken = false
        // A refused token on relaunch returns to the PIN screen and forgets the token.
        app.restart()
        assertTrue(app.waitFor("plex.tv/link"))
        assertNull(settings.plexToken)
    }

    /** Opens [title] from the Movies tab's A–Z under [letter], as a person does; what the stand-ins received since is kept. */
    private fun playFromMovies(letter: String, title: String) {
        app.click("Movies")
        app.click(letter)
        assertTrue(app.waitFor(title))
        Stubs.drain()
        app.click(title)
    }

    @Test
    fun aMovieThisTvDecodesPlaysDirectlyAndReportsTheTimeline() {
        signIn()
        playFromMovies("A", "Arrival Day")
        app.pump(3000)
        val log = Stubs.drain()
        // Direct play fetches the part file itself.
        assertTrue(log.any { it.startsWith("plex GET /library/parts/1021/1/file.mp4") })
        assertTrue(log.any { it.startsWith("plex: timeline 102 playing") })
    }

    @Test
    fun aDecoderErrorOnAFileThisTvClaimedIsTranscodedFromThePosition() {
        signIn()
        // A 3 s position for item 102 and one decoder failure on the file this device claims to
        // decode.
        Stubs.plex.positions.report("102", 3.0, false, 6.0)
        Device.decoderFailures = 1
        playFromMovies("A", "Arrival Day")
        app.pump(3000)
        val log = Stubs.drain()
        assertTrue(log.any { it.startsWith("plex GET /library/parts/1021/1/file.mp4") })
        // The transcode starts at offset 3, the position reported above.
        assertTrue(log.any { it.startsWith("plex GET /video/:/transcode/universal/start.m3u8") && "&offset=3&" in it })
    }

    @Test
    fun aStreamBreakingOffAfterPlaybackStartedIsOpenedAgainAndPlaysToTheEnd() {
        signIn()
        // The stream breaks off once.
        Stubs.plex.streamBreaks = 1
        playFromMovies("A", "Arrival Day")
        // The end of the title goes back to Browse; an error would stay on its message.
        assertTrue(app.waitFor("Menus from", 20))
        val log = Stubs.drain()
        assertTrue(log.any { it.endsWith("breaks off") })
        // The stop position is parsed from the "at Ns" ending and must be past 5.5 s, so playback
        // went on after the stream was reopened.
        assertTrue(log.any { it.startsWith("plex: timeline 102 stopped at") && it.substringAfter(" at ").removeSuffix("s").toDouble() > 5.5 })
    }

    @Test
    fun aFileTheServerWontSendShowsAPlainMessageAndBackLeaves() {
        signIn()
        // Part requests are answered with status 503.
        Stubs.plex.partStatus = 503
        playFromMovies("A", "Arrival Day")
        assertTrue(app.waitFor("Plex says this file isn't available right now."))
        app.click("Back")
        assertTrue(app.waitFor("Menus from"))
    }

    @Test
    fun aFileThisTvCantDecodeIsTranscodedAndTheTranscodeStopped() {
        signIn()
        playFromMovies("B", "Blue Meridian")
        app.pump(3000)
        // Back ends playback; the log must then show the transcode stopped.
        app.key(KeyEvent.KEYCODE_BACK)
        app.pump(1000)
        val log = Stubs.drain()
        assertTrue(log.any { it.startsWith("plex GET /video/:/transcode/universal/start.m3u8") })
        assertTrue(log.any { it.startsWith("plex: transcode") && it.endsWith("stopped") })
        assertTrue(app.waitFor("Menus from"))
    }
}
