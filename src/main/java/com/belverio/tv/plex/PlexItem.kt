/*
 * Models one decoded Plex item, with its media entries and chapters, and offers shortcuts to their
 * playable parts.
 */
package com.belverio.tv.plex

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only ratingKey is required; the other fields have defaults, so JSON that lacks them still
 * decodes.
 */
@Serializable
data class PlexItem(
    val ratingKey: String,
    val key: String = "",
    val type: String = "",
    val title: String = "",
    val grandparentTitle: String? = null,
    val grandparentRatingKey: String? = null,
    val grandparentThumb: String? = null,
    val parentTitle: String? = null,
    val parentIndex: Int? = null,
    val index: Int? = null,
    val leafCount: Int? = null,
    val childCount: Int? = null,
    val year: Int? = null,
    val thumb: String? = null,
    val art: String? = null,
    val duration: Long? = null,
    val viewOffset: Long? = null,
    val viewCount: Int? = null,
    val lastViewedAt: Long? = null,
    val subtype: String? = null,
    val extraType: Int? = null,
    @SerialName("Media")
    val media: List<PlexMedia> = emptyList(),
    @SerialName("Chapter")
    val chapters: List<PlexChapter> = emptyList(),
) {
    /**
     * Null if media is empty or its first entry has no parts, even when later entries have parts.
     */
    val part: PlexPart? get() = media.firstOrNull()?.parts?.firstOrNull()
    /**
     * Joins the parts of all entries in order, so entries with two parts and one part give three.
     */
    val allParts: List<PlexPart> get() = media.flatMap { it.parts }
}
