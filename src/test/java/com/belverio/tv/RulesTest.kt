/*
 * Checks pure rules without Robolectric: path suffix matching and the manifest index built on it,
 * menu ordering and naming, CueClock's handling of cues, holds and the end, the direct-play
 * decision, and which hosts count as local. entry builds a valid CatalogEntry with menus from any
 * number of media paths, so each test states only the paths and titles that matter.
 */
package com.belverio.tv

import com.belverio.tv.assets.CatalogAngle
import com.belverio.tv.assets.CatalogEntry
import com.belverio.tv.assets.CatalogMedia
import com.belverio.tv.assets.CatalogSource
import com.belverio.tv.assets.CatalogTitle
import com.belverio.tv.assets.MenuOrder
import com.belverio.tv.assets.menuName
import com.belverio.tv.menu.MenuIndex
import com.belverio.tv.menu.MenuMatcher
import com.belverio.tv.net.isLocalHost
import com.belverio.tv.player.CueClock
import com.belverio.tv.player.CueWatch
import com.belverio.tv.player.HoldWatch
import com.belverio.tv.plex.DecisionContainer
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on, where a fault could hide. */
class RulesTest {
    /**
     * Media ids follow position (m0, m1, …); the manifest path is built from the id.
     */
    private fun entry(id: String, vararg paths: String, title: CatalogTitle? = null, source: String? = null) = CatalogEntry(
        id, 0, "$id.json", "/v1/manifests/$id", valid = true, title = title, source = source?.let { CatalogSource(it) }, hasMenus = true,
        media = paths.mapIndexed { i, p -> CatalogMedia("m$i", path = p) },
    )

    @Test
    fun pathsMatchByTrailingSegmentsWhateverTheCaseOrSeparator() {
        // Score 2: the file and its folder match despite case and slash direction; the differing
        // parent stops the count.
        assertEquals(2, MenuMatcher.suffixScore("/Movies/A/VIDEO_TS/vts_01.vob", "D:\\x\\video_ts\\VTS_01.VOB"))
        assertTrue(MenuMatcher.matches("a/b/c.mp4", "x/B/C.mp4"))
        // Only the file name is shared here, too few for a match, whereas two shared segments
        // above are enough.
        assertFalse(MenuMatcher.matches("a/b/c.mp4", "b2/c.mp4"))
        // The key is the last two segments, lower-cased and joined by "/"; a bare file name has
        // none.
        assertEquals("b/c.vob", MenuMatcher.tailKey("A\\B\\C.vob"))
        assertNull(MenuMatcher.tailKey("c.vob"))
    }

    @Test
    fun theIndexPicksTheDeepestMatchAndAnglesStayInTheirSlots() {
        val shallow = entry("shallow", "Other/Film/film.mp4")
        val deep = entry("deep", "Movies/Film/film.mp4")
        // The invalid entry is dropped even though its path matches as well.
        val index = MenuIndex(listOf(shallow, deep, entry("broken", "Movies/Film/film.mp4").copy(valid = false)))
        // deep shares three trailing segments with the path and shallow two, so deep is picked;
        // manifestsFor still lists every valid match in catalog order.
        assertEquals(deep, index.manifestFor("/srv/Movies/Film/film.mp4"))
        assertEquals(listOf(shallow, deep), index.manifestsFor("/srv/Movies/Film/film.mp4"))
        val withAngles = CatalogEntry("a", 0, "a", "/a", true, media = listOf(CatalogMedia("main", path = "F/f.mp4",
            angles = listOf(CatalogAngle(JsonPrimitive(1), "F/missing.mp4"), CatalogAngle(JsonPrimitive(2), "F/f2.mp4")))))
        // Each angle keeps its slot, so the missing first angle becomes null rather than shifting
        // "second" forward.
        assertEquals(mapOf("main" to listOf(null, "second")),
            MenuMatcher.resolveAngles(withAngles, listOf("/x/F/f.mp4" to "first", "/x/F/f2.mp4" to "second")))
    }

    @Test
    fun menusAreOrderedByNameThenSeasonAndVolumeAsNumbers() {
        val v9 = entry("v9", title = CatalogTitle("Show", season = 2, volume = 9))
        val v10 = entry("v10", title = CatalogTitle("show", season = 2, volume = 10), source = "dvd")
        val s1 = entry("s1", title = CatalogTitle("Show", season = 1))
        // Names compare ignoring case, then season, then volume as numbers, so volume 9 comes
        // before 10.
        assertEquals(listOf(s1, v9, v10), listOf(v10, v9, s1).sortedWith(MenuOrder))
        // A "dvd" source calls volumes "Disc", other entries "Volume"; an entry without a title is
        // just "Menu".
        assertEquals("show — Season 2 · Disc 10", v10.menuName())
        assertEquals("Show — Season 2 · Volume 9", v9.menuName())
        assertEquals("Menu", entry("x").menuName())
    }

    @Test
    fun theCueClockFiresWhatPlaybackCrossesButNotWhatASeekSkips() {
        val fired = mutableListOf<String>()
        // A point cue at 1, a range from 2 to 3, a late cue at 8, and the end at 10.
        val clock = CueClock(
            listOf(CueWatch("point", at = 1.0), CueWatch("range", from = 2.0, to = 3.0), CueWatch("late", at = 8.0)),
            end = 10.0, onCue = { fired += "cue:$it" }, onCueEnd = { fired += "end:$it" }, onEnd = { fired += "done" },
        )
        clock.start(0.0)
        // Steps of 1 s cross 1.0, enter the range at 2.5 and leave it at 3.5, each step firing as
        // it is crossed.
        listOf(0.5, 1.5, 2.5, 3.5).forEach(clock::tick)
        assertEquals(listOf("cue:point", "cue:range", "end:range"), fired)
        fired.clear()
        // A jump past "late" is a seek: it doesn't fire, but reaching the end does.
        clock.tick(9.0)
        // Reaching the end fires "done" even after the seek.
        clock.tick(10.0)
        assertEquals(listOf("done"), fired)
    }

    @Test
    fun aHoldPinsThePlayheadUntilReleasedAndAnEndBehindItWaits() {
        val fired = mutableListOf<String>()
        // One cue and one hold both at 2.0; with no end given, the clock ends only through finish.
        val clock = CueClock(listOf(CueWatch("at-hold", at = 2.0)), end = null, onCue = { fired += it }, onCueEnd = {},
            onEnd = { fired += "done" }, holds = listOf(HoldWatch(2.0, 1.0)), onHold = { fired += "hold" })
        clock.start(0.0)
        clock.tick(1.5)
        clock.tick(2.5)
        // Crossing 2.0 fires only the hold; the cue at the same time waits behind it.
        assertEquals(listOf("hold"), fired)
        // finish reports false while held; release returns true and fires the waiting cue, then
        // the end that was asked for.
        assertFalse(clock.finish())
        assertTrue(clock.release())
        assertEquals(listOf("hold", "at-hold", "done"), fired)
    }

    @Test
    fun directPlayIsAgreedByEitherDecisionCode() {
        // Code 1000 in either the mde or the direct-play field is enough.
        assertTrue(DecisionContainer(mdeDecisionCode = 1000).directPlayOk)
        assertTrue(DecisionContainer(directPlayDecisionCode = 1000).directPlayOk)
        // A direct-play code of 3000 outweighs a general 1000.
        assertFalse(DecisionContainer(generalDecisionCode = 1000, directPlayDecisionCode = 3000).directPlayOk)
        // The explanation joins the texts with "; ", the mde text first.
        assertEquals("a; b", DecisionContainer(mdeDecisionText = "a", generalDecisionText = "b").explanation)
    }

    @Test
    fun onlyLocalHostsCountAsLocal() {
        // Accepted: the loopback name and address, the three private IPv4 blocks, link-local, the
        // shared carrier block, and IPv6 link-local and unique-local addresses.
        listOf("localhost", "127.0.0.1", "10.1.2.3", "172.16.0.1", "192.168.1.5", "169.254.0.1", "100.64.0.1", "fe80::1", "fd00::1")
            .forEach { assertTrue(it, isLocalHost(it)) }
        // Rejected: just past the private 172 block, a public address, a public name, an IPv6
        // documentation address, an octet over 255, and a name that only begins like a private
        // address.
        listOf("172.32.0.1", "8.8.8.8", "plex.tv", "2001:db8::1", "300.1.1.1", "192.168.1.5.example.com").forEach { assertFalse(it, isLocalHost(it)) }
    }
}
