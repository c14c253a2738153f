/*
 * Drives the app through AppDriver under Robolectric: each test signs in first, then clicks by
 * visible text and checks the screen as one ordered list of texts. The checks depend on that
 * order: the tab titles come first, and letter-grid checks cut the list after "Browse A–Z" or
 * after the last letter button. Where a test checks log lines from Stubs, it drains Stubs just
 * before the action, so only that action's lines are checked.
 */
package com.belverio.tv

import android.view.KeyEvent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performImeAction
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

/** Browsing the sample library: tabs, shelves, the letter grid, search, a show, sign-out. */
@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app by lazy { AppDriver(compose) }
    /**
     * A new Settings is built on every read, so each assertion reads what is stored at that
     * moment.
     */
    private val settings get() = Settings(ApplicationProvider.getApplicationContext())

    @After fun close() = app.close()

    private fun signIn() = app.signInToPlex()

    @Test
    fun aLibraryTabShowsItsShelvesAndTheFirstLettersGrid() {
        signIn()
        // The first four texts are the tab titles; removePrefix strips a "> " marker that a title
        // may carry.
        assertEquals(listOf("Menus", "Movies", "TV Shows", "Search"), app.texts().take(4).map { it.removePrefix("> ") })
        app.click("Movies")
        assertTrue(app.waitFor("Browse A–Z"))
        val texts = app.texts()
        assertTrue("Recently Added" in texts && "Continue Watching" !in texts)
        // "#" is picked first, and its grid holds the titles that start with a digit.
        assertEquals(listOf("#", "A", "B", "C", "N"), texts.dropWhile { it != "Browse A–Z" }.drop(1).take(5))
        // The digit title must appear after "N", the last letter button, so it is in the grid and
        // not only on a shelf.
        assertTrue("9 Lives of Ada" in texts.dropWhile { it != "N" })
        app.click("C")
        assertTrue(app.waitFor("Copper Lantern"))
        // Picking "C" replaces the grid, so the digit title drops out of the texts after "N".
        assertTrue("9 Lives of Ada" !in app.texts().dropWhile { it != "N" })
    }

    @Test
    fun searchShowsWhatMatchesAndABlankQueryClears() {
        signIn()
        app.click("Search")
        app.fill(0, "harbor")
        // The IME action runs the field's search action with the current query.
        compose.onNode(hasSetTextAction()).performImeAction()
        assertTrue(app.waitFor("Harbor Lights"))
        assertTrue("Night Harbor" in app.texts())
        // A query of one space counts as blank.
        app.fill(0, " ")
        compose.onNode(hasSetTextAction()).performImeAction()
        // Nothing new appears to wait for, so the test pumps for a fixed time before checking that
        // the results are gone.
        app.pump(500)
        assertTrue("Night Harbor" !in app.texts())
    }

    @Test
    fun aShowListsSeasonsEpisodesAndMenusAndPlaysAnEpisode() {
        signIn()
        app.click("TV Shows")
        app.click("H")
        assertTrue(app.waitFor("Harbor Lights"))
        app.click("Harbor Lights")
        // The first real season is picked: Specials (season 0) is passed over.
        assertTrue(app.waitFor("E2  Low Tide"))
        assertTrue(app.waitFor("Season 1 · Disc 1"))
        app.click("Season 2")
        assertTrue(app.waitFor("E1  The Return"))
        Stubs.drain()
        app.click("E1  The Return")
        // Gives playback time to report before the log is drained.
        app.pump(2000)
        assertTrue(Stubs.drain().any { it.startsWith("plex: timeline 2121 playing") })
        app.key(KeyEvent.KEYCODE_BACK)
        assertTrue(app.waitFor("E1  The Return"))
        app.key(KeyEvent.KEYCODE_BACK)
        // Two Back presses return to the show and then to browsing.
        assertTrue(app.waitFor("Menus from"))
    }

    @Test
    fun signingOutForgetsTheLoginAndTheTiles() {
        signIn()
        app.click("Sign out")
        assertTrue(app.waitFor("Where is your library?"))
        // Signing out clears both the source kind and the token.
        assertNull(settings.sourceKind)
        assertNull(settings.plexToken)
    }
}
