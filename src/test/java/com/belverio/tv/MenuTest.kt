/*
 * Drives the app through AppDriver after a Plex sign-in and checks menus against the Stubs
 * servers: finding or typing a menu server, which menus the Menus tab lists and in what order, the
 * resume question, and the messages exchanged with the menu page. Results are read from three
 * places: on-screen texts, Settings, and the log lines returned by Stubs.drain. Tests drain the
 * log just before the action under test, so the next drain shows what that action caused. Settings
 * is built anew on each read, so every assertion sees what was stored at that moment.
 */
package com.belverio.tv

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.belverio.stubs.AppDriver
import com.belverio.stubs.MenuPage
import com.belverio.stubs.Stubs
import com.belverio.tv.store.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNsdManager

/** Menus on the stand-in menu server: the server, the Menus tab, the resume question and the menu page. */
@RunWith(RobolectricTestRunner::class)
class MenuTest {
    /**
     * The empty rule launches no activity; AppDriver starts the app itself and shuts it in close.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Lazy, so the driver is built on first use inside a test, once the compose rule is active.
     */
    private val app by lazy { AppDriver(compose) }
    private val settings get() = Settings(ApplicationProvider.getApplicationContext())
    /**
     * The Browse header text once the discovered server is in use; the 3 matches the three valid
     * menus listed in the first test.
     */
    private val found = "Menus from http://127.0.0.1:${Stubs.MENU_PORT} · 3 available"

    @After fun close() = app.close()

    private fun signIn() = app.signInToPlex()

    @Test
    fun theMenuServerFoundOnTheNetworkFillsTheMenusTab() {
        signIn()
        // Sign-in alone is enough for discovery to store the server, already written with the http
        // scheme.
        assertEquals("http://127.0.0.1:${Stubs.MENU_PORT}", settings.assetServer)
        val texts = app.texts()
        // The valid manifests with menus, in menu order; the broken one is left out.
        val menus = listOf("Copper Lantern", "Harbor Lights", "Night Harbor").map { texts.indexOf(it) }
        // indexOf gives -1 for a missing text, so the first check needs all three names present,
        // and the sort check needs their screen order to match this list.
        assertTrue(menus.all { it >= 0 } && menus == menus.sorted())
        assertTrue("Broken" !in texts)
        assertTrue("Recently Added" in texts)
        // Discovery ends once a server is found, and leaves no service callback registered.
        val nsd = Shadow.extract<ShadowNsdManager>(ApplicationProvider.getApplicationContext<Context>().getSystemService(NsdManager::class.java))
        // The info is keyed by the same service name and type the app browsed for; a null or empty
        // callback list means none is left registered.
        val service = NsdServiceInfo().apply { serviceName = Stubs.menus.serviceName; serviceType = "_openvideomenu._tcp" }
        assertTrue(nsd.getServiceInfoCallbacks(service).isNullOrEmpty())
    }

    @Test
    fun aTypedMenuServerIsUsedAndSaved() {
        signIn()
        app.click("Menu server")
        app.fill(0, "localhost:${Stubs.MENU_PORT}")
        Stubs.drain()
        app.click("Save")
        assertTrue(app.waitFor("Menus from http://localhost:${Stubs.MENU_PORT} · 3 available"))
        assertEquals("http://localhost:${Stubs.MENU_PORT}", settings.assetServer)
        // Cancel leaves the saved server as it is.
        app.click("Menu server")
        app.click("Cancel")
        // Gives any late write time to happen before the saved server is checked.
        app.pump(500)
        assertEquals("http://localhost:${Stubs.MENU_PORT}", settings.assetServer)
    }

    @Test
    fun aTitleWithAStopAsksWhetherToResume() {
        signIn()
        // Records a 3-second position for item 101, so opening Night Harbor finds a stop, offered
        // as 0:03.
        Stubs.plex.positions.report("101", 3.0, false, 6.0)
        app.click("Night Harbor")
        assertTrue(app.waitFor("Resume where you stopped?"))
        Stubs.drain()
        app.click("Resume from 0:03")
        app.pump(2000)
        // A timeline report for item 101 shows playback really started from the chosen resume.
        assertTrue(Stubs.drain().any { it.startsWith("plex: timeline 101 playing") })
    }

    @Test
    fun theMenuPageIsToldItsManifestAndPlaysWhatItAsks() {
        signIn()
        app.click("Night Harbor")
        app.pump(1000)
        // post returns whether the page message was delivered; the app answers "ready" with
        // exactly one message carrying the manifest URL on the WebView asset-loader domain.
        assertTrue(MenuPage.post("""{"type":"ready"}"""))
        app.pump(300)
        assertTrue(MenuPage.received.single().contains("\"manifestUrl\":\"https://appassets.androidplatform.net/asset-server/v1/manifests/night-harbor\""))
        Stubs.drain()
        // The cue at 1.0 s lies within the 4 s pumped below, so a cue message must come back to
        // the page.
        MenuPage.post("""{"type":"play","mediaId":"feature","start":0,"label":"Night Harbor","cues":[{"id":"chapter-2","at":1.0}]}""")
        app.pump(4000)
        val log = Stubs.drain()
        assertTrue(log.any { it.startsWith("plex: timeline 101 playing") })
        assertTrue(MenuPage.received.any { it == """{"type":"cue","id":"chapter-2"}""" })
        MenuPage.post("""{"type":"stop"}""")
        app.pump(500)
        // A stop request is answered with a "stopped" message carrying the playhead.
        assertTrue(MenuPage.received.last().startsWith("""{"type":"stopped","position":"""))
        // The page's session is kept for this server and manifest; exit leaves the menu.
        MenuPage.post("""{"type":"session","version":"2","session":{"lastStop":{"media":"feature","position":1.5}}}""")
        // Kept under the server's machine id and the manifest id, joined by "|".
        assertEquals("2", settings.sessionOf("${Stubs.library.plex.machineId}|night-harbor")?.version)
        MenuPage.post("""{"type":"exit"}""")
        assertTrue(app.waitFor(found))
    }

    @Test
    fun aMenuThatCantShowOffersToPlayWithoutIt() {
        signIn()
        app.click("Night Harbor")
        app.pump(1000)
        // A page error shows its message and offers playback without the menu.
        MenuPage.post("""{"type":"error","message":"The menu failed."}""")
        assertTrue(app.waitFor("The menu failed."))
        Stubs.drain()
        app.click("Play without menu")
        app.pump(2000)
        assertTrue(Stubs.drain().any { it.startsWith("plex: timeline 101 playing") })
    }
}
