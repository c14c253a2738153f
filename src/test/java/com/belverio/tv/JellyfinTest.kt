/*
 * Walks the Jellyfin flows from the source chooser against Stubs.library.jellyfin; its name, user
 * and password are reused in both fills and expected texts. toSignIn needs discovery to list the
 * server with its local address and port, then opens that server's sign-in page; signIn builds on
 * it by filling user then password. Some tests change Stubs.jellyfin before the next step (its
 * name, Quick Connect, revoked logins), and a change made before app.restart is what the restarted
 * app meets. Log checks drain Stubs right before the action they cover.
 */
package com.belverio.tv

import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.belverio.stubs.AppDriver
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

/** Jellyfin on the stand-in server: discovery, address, password, Quick Connect, demo, coming back, playback. */
@RunWith(RobolectricTestRunner::class)
class JellyfinTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app by lazy { AppDriver(compose) }
    private val settings get() = Settings(ApplicationProvider.getApplicationContext())
    private val server = Stubs.library.jellyfin

    @After fun close() = app.close()

    private fun toSignIn() {
        app.start()
        app.click("Jellyfin")
        // Discovery shows the server as its name, " · " and the address with JELLYFIN_PORT.
        assertTrue(app.waitFor("${server.name} · http://127.0.0.1:${Stubs.JELLYFIN_PORT}"))
        app.click(server.name)
        assertTrue(app.waitFor("Sign in to ${server.name}"))
    }

    private fun signIn() {
        toSignIn()
        // Field 0 is the user name and field 1 the password.
        app.fill(0, server.user)
        app.fill(1, server.password)
        app.click("Sign in")
        // The browse status names the server, which shows that sign-in finished.
        assertTrue(app.waitFor("Menus from ${server.name} (built in)"))
    }

    @Test
    fun discoveryListsTheServerSearchesAgainAndBackSignsOut() {
        app.start()
        app.click("Jellyfin")
        assertTrue(app.waitFor(server.name))
        Stubs.drain()
        app.click("Search again")
        assertTrue(app.waitFor(server.name))
        assertTrue(Stubs.drain().any { it.startsWith("jellyfin: discovery query") })
        app.key(KeyEvent.KEYCODE_BACK)
        assertTrue(app.waitFor("Where is your library?"))
        // Back from discovery leaves no source kind saved.
        assertNull(settings.sourceKind)
    }

    @Test
    fun aBareHostGetsTheStockPortAndASilentOneBringsTheSearchBack() {
        app.start()
        app.click("Jellyfin")
        // A host with no port still reaches the sign-in page.
        app.fill(0, "127.0.0.1")
        app.click("Connect")
        assertTrue(app.waitFor("Sign in to ${server.name}"))
        app.click("Back")
        // A base path, as behind a reverse proxy: the port goes after the host, the path before each call.
        app.fill(0, "127.0.0.1/jellyfin")
        Stubs.drain()
        app.click("Connect")
        assertTrue(app.waitFor("Sign in to ${server.name}"))
        // The logged request carries the base path ahead of the API path.
        assertTrue(Stubs.drain().any { it.startsWith("jellyfin GET /jellyfin/System/Info/Public") })
        app.click("Back")
        app.fill(0, "127.0.0.1:9")
        app.click("Connect")
        // Port 9 gets no answer here, and the message repeats the address as it was tried.
        assertTrue(app.waitFor("No Jellyfin server answered at http://127.0.0.1:9"))
    }

    @Test
    fun passwordSignInSaysWhatIsWrongThenKeepsTheLogin() {
        toSignIn()
        // Submitting with an empty user name is stopped with a prompt.
        app.click("Sign in")
        assertTrue(app.waitFor("Enter your username."))
        // Spaces around the user name must not cause a failed sign-in.
        app.fill(0, "  ${server.user} ")
        app.fill(1, "wrong")
        app.click("Sign in")
        assertTrue(app.waitFor("Wrong username or password."))
        // Only the user name is trimmed: the password goes as typed.
        app.fill(1, server.password)
        app.click("Sign in")
        assertTrue(app.waitFor("Menus from ${server.name} (built in)"))
        assertEquals("jellyfin", settings.sourceKind)
        val login = settings.jellyfin!!
        // The saved login keeps the server's id and name.
        assertEquals(server.id, login.serverId)
        assertEquals(server.name, login.name)
    }

    @Test
    fun quickConnectSignsInOnceTheCodeIsApproved() {
        toSignIn()
        // The code prompt appears on the sign-in page without any input.
        assertTrue(app.waitFor("Approve this code in another Jellyfin app:"))
        // Once the code is approved, the waiting page signs in without anything typed.
        assertTrue(Stubs.jellyfin.approveQuickConnect())
        assertTrue(app.waitFor("Menus from ${server.name} (built in)"))
        assertEquals("jellyfin", settings.sourceKind)
    }

    @Test
    fun quickConnectTurnedOffIsSaid() {
        app.start()
        // Set before the server is picked, so the sign-in page sees Quick Connect as off.
        Stubs.jellyfin.quickConnectEnabled = false
        app.click("Jellyfin")
        app.click(server.name)
        assertTrue(app.waitFor("Quick Connect is turned off on this server."))
    }

    @Test
    fun theDemoSignsInWithItsDemoLogin() {
        app.start()
        app.click("Try the demo")
        assertTrue(app.waitFor("Menus from ${Stubs.library.demo.name} (built in)"))
    }

    @Test
    fun comingBackStartsAtOnceAndTakesTheServersNewName() {
        signIn()
        // Renamed before the restart, so the saved login still works but the status and settings
        // take the new name.
        Stubs.jellyfin.name = "Den"
        app.restart()
        assertTrue(app.waitFor("Menus from Den (built in)"))
        assertEquals("Den", settings.jellyfin?.name)
    }

    @Test
    fun aRefusedLoginIsClearedAndTheSearchComesBack() {
        signIn()
        // Revoked logins make the restarted app's saved login fail, so it is cleared and discovery
        // shows again.
        Stubs.jellyfin.revokeLogins()
        app.restart()
        assertTrue(app.waitFor("Find your Jellyfin server"))
        assertNull(settings.jellyfin)
    }

    @Test
    fun playbackIsReportedInOrderAndEndsWithTheStop() {
        signIn()
        app.click("Movies")
        app.click("A")
        assertTrue(app.waitFor("Arrival Day"))
        Stubs.drain()
        app.click("Arrival Day")
        // Lets playback run and report before Back is pressed.
        app.pump(3000)
        app.key(KeyEvent.KEYCODE_BACK)
        // Gives the stop report time to arrive before the log is drained.
        app.pump(1500)
        val log = Stubs.drain().filter { it.startsWith("jellyfin: ") }
        // The first Jellyfin line is the playback info for item 102.
        assertTrue(log.first().startsWith("jellyfin: playback info 102: direct play"))
        val sessions = log.filter { it.startsWith("jellyfin: session") }
        assertTrue(sessions.first().contains(" opened 102"))
        assertTrue(sessions.last().contains(" stopped 102"))
        // A single stop report is expected, and it is the last session line.
        assertEquals(1, sessions.count { it.contains(" stopped ") })
    }
}
