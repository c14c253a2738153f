package com.belverio.tv.menu

import com.belverio.tv.assets.CatalogEntry

/**
 * Matches paths by the number of trailing path segments they share
 * (case-insensitive, `/` and `\` both count as separators).
 */
object MenuMatcher {

    /** Minimum shared trailing segments for a match. */
    private const val MIN_SEGMENTS = 2

    /** Lowercased non-empty segments; backslashes are treated as `/`. */
    fun segments(path: String): List<String> =
        path.replace('\\', '/').split('/').filter { it.isNotEmpty() }.map { it.lowercase() }

    /** Length of the common segment suffix between two paths. */
    fun suffixScore(a: String, b: String): Int {
        // Both sides are lowercased and split on either separator, so case and separator style
        // never affect the score.
        val sa = segments(a)
        val sb = segments(b)
        var n = 0
        // Count equal segments from the end, stopping at the first mismatch or when the shorter
        // path runs out. Example: "/Movies/A/VIDEO_TS/vts_01.vob" and "D:\x\video_ts\VTS_01.VOB"
        // share video_ts and vts_01.vob, giving 2.
        while (n < sa.size && n < sb.size && sa[sa.size - 1 - n] == sb[sb.size - 1 - n]) n++
        return n
    }

    /** True when the paths share at least [MIN_SEGMENTS] trailing segments. */
    fun matches(a: String, b: String): Boolean = suffixScore(a, b) >= MIN_SEGMENTS

    /**
     * Among the valid manifests with menus, the one whose media path best
     * matches [file] with at least [MIN_SEGMENTS] shared segments; the first
     * wins on ties; null if none matches.
     */
    fun manifestFor(file: String, entries: List<CatalogEntry>): CatalogEntry? =
        entries.filter { it.valid && it.hasMenus }
            .mapNotNull { entry ->
                entry.media.mapNotNull { m -> m.path?.let { suffixScore(it, file) } }
                    .maxOrNull()?.let { entry to it }
            }
            .filter { it.second >= MIN_SEGMENTS }
            .maxByOrNull { it.second }
            ?.first

    /** The last two segments joined with `/`, or null if the path has fewer. */
    fun tailKey(path: String): String? {
        // takeLast returns the whole list when the path is shorter, hence the size check below.
        val tail = segments(path).takeLast(2)
        // The key length equals MIN_SEGMENTS, so an equal key means the paths already meet the
        // minimum. Example: "A\B\C.vob" gives "b/c.vob".
        return if (tail.size == MIN_SEGMENTS) tail.joinToString("/") else null
    }

    /**
     * Maps each manifest media id to the payload of the best-matching file in
     * [files], given as (path, payload) pairs; media without a match are left out.
     */
    fun <T> resolveMedia(
        entry: CatalogEntry,
        files: List<Pair<String, T>>,
    ): Map<String /* media id */, T> =
        entry.media.mapNotNull { m -> m.path?.let { best(it, files)?.let { f -> m.id to f } } }.toMap()

    /** Angle slots per media id — positional, null where an angle has no match. */
    fun <T> resolveAngles(
        entry: CatalogEntry,
        files: List<Pair<String, T>>,
    ): Map<String /* media id */, List<T?>> =
        entry.media.filter { it.angles.isNotEmpty() }
            .associate { m ->
                m.id to m.angles.map { angle ->
                    angle.path?.let { path -> best(path, files) }
                }
            }

    /** Payload of the highest-scoring file with at least [MIN_SEGMENTS] shared segments; first wins on ties. */
    private fun <T> best(path: String, files: List<Pair<String, T>>): T? =
        files.map { (p, payload) -> suffixScore(path, p) to payload }
            .filter { it.first >= MIN_SEGMENTS }
            .maxByOrNull { it.first }
            ?.second
}
