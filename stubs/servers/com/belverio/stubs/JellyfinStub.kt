// Stand-in for a Jellyfin server (and the demo server): public info, password and Quick Connect
// sign-in (a code is approved by a user action, as from another Jellyfin app), the UDP discovery
// reply, views, items, search, letters, resume, playback info with a direct-play or HLS transcode
// decision, streams, images, session reports, and the built-in menu endpoint under /OpenVideoMenu.
package com.belverio.stubs

import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Answers the app's Jellyfin requests through Call: the sign-in endpoints answer anyone,
 * everything after them needs a token that signedIn issued, and item JSON is built from StubData,
 * with watch positions kept in Positions.
 */
class JellyfinStub(private val data: StubData, private val account: StubAccount) {
    val positions = Positions()
    private val tokens = mutableSetOf<String>()
    private val quickConnect = LinkedHashMap<String, Pair<String, Boolean>>()
    private val userId = UUID.nameUUIDFromBytes(account.user.toByteArray()).toString().replace("-", "")
    @Volatile var quickConnectEnabled = true
    /** Whether /OpenVideoMenu answers, as on a server with the menu plugin. */
    @Volatile var builtInMenus = true
    /** Renamed servers report their new name. */
    @Volatile var name = account.name

    fun reset() {
        positions.clear()
        synchronized(tokens) { tokens.clear() }
        synchronized(quickConnect) { quickConnect.clear() }
        quickConnectEnabled = true; builtInMenus = true; name = account.name
    }

    /** Approves the newest Quick Connect code, as the user does in another Jellyfin app. */
    fun approveQuickConnect(): Boolean = synchronized(quickConnect) {
        val secret = quickConnect.keys.lastOrNull() ?: return false
        quickConnect[secret] = quickConnect.getValue(secret).first to true
        Stubs.log("jellyfin: Quick Connect code ${quickConnect.getValue(secret).first} approved")
        true
    }

    /** Forgets every login, so the tokens handed out are refused from now on. */
    fun revokeLogins() = synchronized(tokens) { tokens.clear() }

    /** Answers the discovery query on UDP 7359 of this machine. */
    fun answerDiscovery(port: Int) {
        val socket = DatagramSocket(InetSocketAddress("127.0.0.1", 7359))
        Thread({
            val buf = ByteArray(512)
            while (true) {
                val packet = DatagramPacket(buf, buf.size)
                socket.receive(packet)
                if (String(packet.data, 0, packet.length) != "who is JellyfinServer?") continue
                Stubs.log("jellyfin: discovery query from ${packet.socketAddress}")
                val reply = buildJsonObject { put("Address", "http://127.0.0.1:$port"); put("Id", account.id); put("Name", name) }
                    .toString().toByteArray()
                socket.send(DatagramPacket(reply, reply.size, packet.socketAddress))
            }
        }, "stub-jellyfin-discovery").apply { isDaemon = true }.start()
    }

    /** Answers at the root and under /jellyfin, as a server behind a reverse proxy with that base path. */
    fun handle(c: Call) {
        val p = c.path.removePrefix("/jellyfin")
        when (p) {
            "/System/Info/Public" -> return c.json(buildJsonObject { put("Id", account.id); put("ServerName", name); put("Version", "10.10.0") })
            "/QuickConnect/Enabled" -> return c.text(quickConnectEnabled.toString(), "application/json")
            "/QuickConnect/Initiate" -> {
                if (!quickConnectEnabled) return c.status(401)
                val secret = UUID.randomUUID().toString()
                val code = (100000..999999).random().toString()
                synchronized(quickConnect) { quickConnect[secret] = code to false }
                return c.json(quickConnectJson(secret)!!)
            }
            "/QuickConnect/Connect" -> return c.json(quickConnectJson(c.query["secret"].orEmpty()) ?: return c.status(404))
            "/Users/AuthenticateWithQuickConnect" -> {
                val secret = body(c)["Secret"]?.jsonPrimitive?.content
                val approved = synchronized(quickConnect) { quickConnect[secret]?.second } == true
                return if (approved) c.json(signedIn()) else c.status(401)
            }
            "/Users/AuthenticateByName" -> {
                // The user name, and the password under the other key the app sends.
                val fields = body(c)
                val user = fields["Username"]?.jsonPrimitive?.content
                // The password is read from whichever field other than Username comes first, where
                // a Jellyfin server reads it from the Pw field.
                val password = fields.entries.firstOrNull { it.key != "Username" }?.value?.jsonPrimitive?.content
                return if (user == account.user && password == account.password) c.json(signedIn()) else c.status(401)
            }
        }
        // The menu endpoint's health answers anyone, as the app probes it before signing in to it.
        if (p == "/OpenVideoMenu/v1/health" && builtInMenus) return Stubs.menus.handle(c, "/v1/health")
        // Only the Token value of the Authorization header is checked. A Jellyfin server also
        // accepts the token in an X-Emby-Token header or an api_key query parameter, which get 401
        // here.
        val token = Regex("Token=\"([^\"]*)\"").find(c.header("Authorization").orEmpty())?.groupValues?.get(1)
        if (synchronized(tokens) { token !in tokens }) return c.status(401)
        fun m(pattern: String) = Regex(pattern, RegexOption.IGNORE_CASE).matchEntire(p)?.groupValues
        m("/OpenVideoMenu(/.*)")?.let { (_, rest) -> return if (builtInMenus) Stubs.menus.handle(c, rest) else c.status(404) }
        m("/Shows/(\\w+)/Seasons")?.let { (_, id) -> return c.json(page(data.children(id))) }
        m("/Shows/(\\w+)/Episodes")?.let { (_, id) ->
            val season = c.query["seasonId"]
            return c.json(page(data.episodes(id).filter { season == null || it.parentId == season }))
        }
        m("/Items/(\\w+)/(SpecialFeatures|LocalTrailers)")?.let { (_, id, what) ->
            val extras = if (what == "SpecialFeatures") data.items[id]?.extras.orEmpty() else emptyList()
            return c.json(JsonArray(extras.map { item(data.items.getValue(it.id)) }))
        }
        m("/Items/(\\w+)/PlaybackInfo")?.let { (_, id) -> return c.json(playbackInfo(data.items[id] ?: return c.status(404), c)) }
        m("/Items/(\\w+)/Images/Primary")?.let { (_, id) -> return c.poster(id, c.query["fillWidth"]?.toIntOrNull() ?: 200, c.query["fillHeight"]?.toIntOrNull() ?: 300) }
        m("/Items/(\\w+)")?.let { (_, id) -> return c.json(item(data.items[id] ?: return c.status(404))) }
        m("/Videos/(\\w+)/stream")?.let { return c.file(File(Stubs.data, "media/clip.mp4"), "video/mp4") }
        m("/videos/(\\w+)/master\\.m3u8")?.let {
            // The playlist is fixed to one six-second segment whatever the item's length, where a
            // Jellyfin server lists segments for the whole runtime.
            return c.text("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:7\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n" +
                "#EXTINF:6.0,\nhls/${c.query["PlaySessionId"]}/0.ts\n#EXT-X-ENDLIST\n", "application/vnd.apple.mpegurl")
        }
        m("/videos/(\\w+)/hls/([\\w-]+)/0\\.ts")?.let { return c.file(File(Stubs.data, "media/clip.ts"), "video/mp2t") }
        m("/Sessions/Playing(/Progress|/Stopped)?")?.let { (_, kind) -> return session(c, kind) }
        when (p) {
            "/UserViews" -> c.json(buildJsonObject {
                putJsonArray("Items") {
                    data.libraries.forEach {
                        addJsonObject {
                            put("Id", it.id); put("Name", it.title); put("Type", "CollectionFolder")
                            put("CollectionType", if (it.kind == "movies") "movies" else "tvshows")
                        }
                    }
                    // A Music library is always added here, unlike a Jellyfin server, which lists
                    // only the libraries it has.
                    addJsonObject { put("Id", "9"); put("Name", "Music"); put("Type", "CollectionFolder"); put("CollectionType", "music") }
                }
            })
            "/UserItems/Resume" -> c.json(page(limit(positions.started().mapNotNull { data.items[it] }
                .filter { inLibrary(it, c.query["parentId"]) && positions.of(it.id) > 0 }, c)))
            "/Items/Latest" -> {
                val episodes = c.query["includeItemTypes"] == "Episode"
                val library = data.library(c.query["parentId"])
                val items = if (episodes) data.playables(library).filter { it.type == "episode" }
                    else (library?.let { listOf(it) } ?: data.libraries).flatMap { data.itemsOf(it) }
                c.json(JsonArray(limit(items.sortedByDescending { it.addedAt }, c).map(::item)))
            }
            "/Items" -> items(c)
            else -> c.status(404)
        }
    }

    private fun items(c: Call) {
        val types = c.query["includeItemTypes"]?.split(',').orEmpty()
        val term = c.query["searchTerm"]
        val starts = c.query["nameStartsWith"]
        val below = c.query["nameLessThan"]
        val all = data.items.values.filter {
            // Without includeItemTypes the list of types is empty, so every item is filtered out,
            // while a Jellyfin server then returns items of any type. Results are always sorted by
            // title, and SortBy and SortOrder are ignored, where a Jellyfin server honours them.
            inLibrary(it, c.query["parentId"]) && jfType(it) in types &&
                (term == null || it.title.contains(term, ignoreCase = true)) &&
                (starts == null || it.title.startsWith(starts, ignoreCase = true)) &&
                (below == null || it.title.lowercase() < below.lowercase())
        }.sortedBy { it.title.lowercase() }
        val start = c.query["startIndex"]?.toIntOrNull() ?: 0
        c.json(page(limit(all.drop(start), c), total = all.size))
    }

    private fun session(c: Call, kind: String) {
        val report = body(c)
        val id = report["ItemId"]?.jsonPrimitive?.content.orEmpty()
        val seconds = (report["PositionTicks"]?.jsonPrimitive?.long ?: 0) / 1e7
        val stopped = kind == "/Stopped"
        positions.report(id, seconds, stopped, data.items[id]?.seconds ?: 0.0)
        val what = when (kind) { "" -> "opened"; "/Stopped" -> "stopped"; else -> if (report["IsPaused"]?.jsonPrimitive?.boolean == true) "paused" else "progress" }
        Stubs.log("jellyfin: session ${report["PlaySessionId"]?.jsonPrimitive?.content} $what $id at ${seconds}s (${report["PlayMethod"]?.jsonPrimitive?.content})")
        c.status(204)
    }

    /** Direct play when the device profile lists the file's codec and container; else an HLS transcode. */
    private fun playbackInfo(i: StubItem, c: Call): JsonObject {
        val request = body(c)
        // Only the first DirectPlayProfile, and within it only the video codec and container,
        // decide direct play. A Jellyfin server checks every profile, and also audio codecs,
        // bitrate and other limits.
        val profile = request["DeviceProfile"]?.jsonObject?.get("DirectPlayProfiles")?.jsonArray?.firstOrNull()?.jsonObject
        fun listed(key: String) = profile?.get(key)?.jsonPrimitive?.content.orEmpty().split(',')
        val direct = request["EnableDirectPlay"]?.jsonPrimitive?.boolean != false &&
            i.codec in listed("VideoCodec") && i.container in listed("Container")
        val session = UUID.randomUUID().toString().replace("-", "")
        val audio = request["AudioStreamIndex"]?.jsonPrimitive?.int
        val subtitle = request["SubtitleStreamIndex"]?.jsonPrimitive?.int
        Stubs.log("jellyfin: playback info ${i.id}: ${if (direct) "direct play" else "transcode"}, audio $audio, subtitle $subtitle")
        return buildJsonObject {
            putJsonArray("MediaSources") {
                add(source(i, direct, if (direct) null else "/videos/${i.id}/master.m3u8?MediaSourceId=ms${i.id}&PlaySessionId=$session" +
                    (audio?.let { "&AudioStreamIndex=$it" } ?: "") + (subtitle?.let { "&SubtitleStreamIndex=$it" } ?: "")))
            }
            put("PlaySessionId", session)
        }
    }

    private fun source(i: StubItem, direct: Boolean = true, transcoding: String? = null) = buildJsonObject {
        put("Id", "ms${i.id}"); put("Path", i.file); put("Container", i.container); put("SupportsDirectPlay", direct)
        transcoding?.let { put("TranscodingUrl", it) }
        putJsonArray("MediaStreams") {
            addJsonObject { put("Type", "Video"); put("Index", 0); put("Codec", i.codec) }
            repeat(i.audio) { n -> addJsonObject { put("Type", "Audio"); put("Index", 1 + n) } }
            repeat(i.subtitles) { n -> addJsonObject { put("Type", "Subtitle"); put("Index", 1 + i.audio + n) } }
        }
    }

    private fun item(i: StubItem): JsonObject = buildJsonObject {
        put("Id", i.id); put("Name", i.title); put("Type", jfType(i))
        i.year?.let { put("ProductionYear", it) }
        putJsonObject("ImageTags") { put("Primary", "tag${i.id}") }
        i.index?.let { put("IndexNumber", it) }
        val show = (i.showId ?: i.parentId.takeIf { i.type == "season" })?.let { data.items[it] }
        if (show != null) {
            put("SeriesId", show.id); put("SeriesName", show.title); put("SeriesPrimaryImageTag", "tag${show.id}")
        }
        if (i.type == "episode") { put("SeasonId", i.parentId); put("ParentIndexNumber", i.seasonIndex) }
        putJsonObject("UserData") {
            // Played is always false here, whereas a Jellyfin server reports whether the user has
            // watched the item.
            put("PlaybackPositionTicks", (positions.of(i.id) * 1e7).toLong()); put("Played", false)
            positions.playedAt(i.id)?.let { put("LastPlayedDate", Instant.ofEpochMilli(it).toString()) }
        }
        val file = i.file ?: return@buildJsonObject
        put("Path", file); put("RunTimeTicks", (i.seconds * 1e7).toLong())
        putJsonArray("MediaSources") { add(source(i)) }
    }

    private fun jfType(i: StubItem) = when (i.type) {
        "movie" -> "Movie"; "show" -> "Series"; "season" -> "Season"; "episode" -> "Episode"; else -> "Video"
    }

    private fun inLibrary(i: StubItem, library: String?) = library == null || i.libraryId == library

    private fun limit(items: List<StubItem>, c: Call) = items.take(c.query["limit"]?.toIntOrNull() ?: items.size)

    private fun page(items: List<StubItem>, total: Int = items.size) = buildJsonObject {
        putJsonArray("Items") { items.forEach { add(item(it)) } }
        put("TotalRecordCount", total)
    }

    private fun quickConnectJson(secret: String) = synchronized(quickConnect) { quickConnect[secret] }?.let { (code, approved) ->
        buildJsonObject { put("Secret", secret); put("Code", code); put("Authenticated", approved) }
    }

    private fun signedIn(): JsonObject {
        val token = UUID.randomUUID().toString().replace("-", "")
        synchronized(tokens) { tokens += token }
        Stubs.log("jellyfin: ${account.user} signed in to $name")
        return buildJsonObject {
            put("AccessToken", token); put("ServerId", account.id)
            putJsonObject("User") { put("Id", userId); put("Name", account.user) }
        }
    }

    private fun body(c: Call): JsonObject = runCatching { Json.parseToJsonElement(c.body).jsonObject }.getOrDefault(JsonObject(emptyMap()))
}

