package com.belverio.tv.menu

import com.belverio.tv.assets.CatalogEntry

/**
 * Manifest lookup indexed by the last two path segments of each manifest
 * media path; only manifests sharing a file's tail are scored against it.
 */
class MenuIndex(entries: List<CatalogEntry>) {

    /** last-two-segments tail → (manifest, media path) pairs. */
    private val byTail: Map<String, List<Pair<CatalogEntry, String>>> =
        entries.filter { it.valid && it.hasMenus }
            .flatMap { entry ->
                entry.media.mapNotNull { media -> media.path?.let { entry to it } }
            }
            .groupBy { MenuMatcher.tailKey(it.second).orEmpty() }
            .filterKeys { it.isNotEmpty() }

    /**
     * True when no valid manifest with menus has a media path of at least two segments, so no file
     * can ever match.
     */
    val isEmpty: Boolean get() = byTail.isEmpty()

    /** The manifest with the deepest suffix match for [file], or null. */
    fun manifestFor(file: String): CatalogEntry? =
        candidates(file).maxByOrNull { it.second }?.first

    /** All manifests sharing [file]'s tail, deduped. */
    fun manifestsFor(file: String): List<CatalogEntry> =
        candidates(file).map { it.first }.distinct()

    /**
     * Every candidate shares the file's last two segments, so each score is at least 2 and needs
     * no minimum filter.
     */
    private fun candidates(file: String): List<Pair<CatalogEntry, Int>> {
        // A file with fewer than two segments has no key and matches nothing.
        val key = MenuMatcher.tailKey(file) ?: return emptyList()
        return byTail[key].orEmpty()
            .map { (entry, path) -> entry to MenuMatcher.suffixScore(path, file) }
    }
}
