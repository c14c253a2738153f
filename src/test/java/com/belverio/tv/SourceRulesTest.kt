/*
 * Calls the Plex and Jellyfin source classes directly against the Stubs servers, without UI or
 * view model. It checks part references and URLs, stream choice requests, reconnection to a saved
 * server, the Jellyfin authorization header, and how shows, seasons and episodes are mapped.
 * Stubs.start runs before each test, and bodies wrapped in runBlocking wait for the suspend calls
 * in place.
 */
package com.belverio.tv

import com.belverio.stubs.Stubs
import com.belverio.tv.jellyfin.JellyfinAccount
import com.belverio.tv.jellyfin.JellyfinSource
import com.belverio.tv.jellyfin.jellyfinAuthorization
import com.belverio.tv.media.Item
import com.belverio.tv.media.ItemType
import com.belverio.tv.plex.PlexIdentity
import com.belverio.tv.plex.PlexPart
import com.belverio.tv.plex.PlexServer
import com.belverio.tv.plex.PlexSource
import com.belverio.tv.plex.PlexStream
import com.belverio.tv.store.LastServer
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The sources' own rules, against the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
class SourceRulesTest {
    private val identity = PlexIdentity("client")
    private val plexUrl = "http://127.0.0.1:${Stubs.PLEX_PORT}"
    /**
     * A getter, so each use builds a fresh PlexServer with the token current at that moment.
     */
    private val server get() = PlexServer("Plex", Stubs.library.plex.machineId, plexUrl, Stubs.plex.token, identity)

    @Before fun start() = Stubs.start()

    @Test
    fun plexPartRefsAndUrlsKeepTheirIndicesAndQueries() = runBlocking {
        val file = PlexSource(server).item("101")!!.files.single()
        // The ref puts two indices before the part key.
        assertEquals("0:0:/library/parts/1011/1/file.mp4", file.ref)
        // A query already in the path is kept, and download=1 is added to it.
        assertEquals("$plexUrl/library/parts/1/file.mkv?x=1&download=1", server.partUrl("/library/parts/1/file.mkv?x=1", download = true))
    }

    @Test
    fun plexStreamPicksCountEachTypeFromOneAndSubtitleZeroTurnsThemOff() = runBlocking {
        // By the expected log, the two streams of the second kind are the audio ones, so audio 2
        // is stream 52, and 53 is the only subtitle stream.
        val part = PlexPart(5, "/k", streams = listOf(PlexStream(50, 1), PlexStream(51, 2), PlexStream(52, 2), PlexStream(53, 3)))
        Stubs.drain()
        server.selectStreams(part, audio = 2, subtitle = 0)
        // Audio 9 has no match and is sent as null; subtitle 0 is sent as 0, turning subtitles
        // off.
        server.selectStreams(part, audio = 9, subtitle = 1)
        assertEquals(listOf("plex: streams of part 5 set to audio 52, subtitles 0", "plex: streams of part 5 set to audio null, subtitles 53"),
            Stubs.drain().filter { it.startsWith("plex: streams") })
    }

    @Test
    fun reconnectingChecksTheServerIsTheSameOne() = runBlocking {
        val last = LastServer("Plex", Stubs.library.plex.machineId, plexUrl, Stubs.plex.token)
        // The server at the saved URL reports another machine id, so reconnect fails with an
        // IOException naming the URL.
        val moved = runCatching { PlexServer.reconnect(last.copy(machineId = "another"), identity) }.exceptionOrNull()
        assertTrue(moved is IOException && moved.message == "$plexUrl is no longer Plex")
    }

    @Test
    fun jellyfinAuthorizationCarriesTheTokenOnlyWhenThereIsOne() {
        assertFalse("Token=" in jellyfinAuthorization("device"))
        // A double quote in the device id becomes a single quote, so the quoted value stays
        // intact, and the token comes last.
        assertTrue(jellyfinAuthorization("dev\"ice", "t").endsWith("DeviceId=\"dev'ice\", Version=\"1.0.0-preview.2\", Token=\"t\""))
    }

    @Test
    fun jellyfinSeasonsAndEpisodesMapTheirNumbersShowsAndImageKeys() = runBlocking {
        // Logs in by name first; the source then uses the returned token and user id.
        val login = JellyfinAccount("http://127.0.0.1:${Stubs.JELLYFIN_PORT}", "d")
            .authenticateByName(Stubs.library.jellyfin.user, Stubs.library.jellyfin.password)
        val source = JellyfinSource("http://127.0.0.1:${Stubs.JELLYFIN_PORT}", "d", login.accessToken, login.user.id, "Den")
        val show = Item("201", ItemType.SHOW, "Harbor Lights")
        // A show's children are its seasons, each carrying the show's id.
        val season = source.children(show).first { it.seasonNumber == 1 }
        assertEquals(ItemType.SEASON, season.type)
        assertEquals("201", season.showId)
        val episode = source.children(season).last()
        assertEquals(listOf(ItemType.EPISODE, 1, 2), listOf(episode.type, episode.seasonNumber, episode.episodeNumber))
        // Image keys are "id|tag"; an episode also keeps its show's key.
        assertEquals("2112|tag2112", episode.image)
        assertEquals("201|tag201", episode.showImage)
        // imageUrl splits the key into item id and tag and passes the size as fillWidth and
        // fillHeight with quality 90.
        assertEquals("http://127.0.0.1:${Stubs.JELLYFIN_PORT}/Items/2112/Images/Primary?tag=tag2112&fillWidth=10&fillHeight=20&quality=90",
            source.imageUrl(episode.image!!, 10, 20))
    }
}
