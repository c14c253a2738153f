@file:JvmName("MediaSourceKt")

package com.belverio.tv.media

/**
 * Pairs each file path of [items] with the [Playable] for that file; files
 * without a path are skipped.
 */
fun filesOf(items: List<Item>): List<Pair<String, Playable>> =
    items.flatMap { item ->
        item.files.mapNotNull { f -> f.path?.let { it to Playable(item, f) } }
    }
