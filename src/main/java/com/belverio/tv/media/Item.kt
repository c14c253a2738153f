package com.belverio.tv.media

/**
 * One media entry shown in the UI: a movie, show, season, episode or other item,
 * with the playable [files] it carries.
 */
data class Item(
    val id: String,
    val type: ItemType,
    val title: String,
    val year: Int? = null,
    val showId: String? = null,

    /** For episodes/seasons: the show's title. */
    val showTitle: String? = null,
    val seasonId: String? = null,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
    val image: String? = null,
    val showImage: String? = null,
    val durationSeconds: Double? = null,
    val resumeSeconds: Double = 0.0,
    val watched: Boolean = false,

    /** Last-played time in milliseconds. */
    val lastPlayedMs: Long? = null,
    val files: List<MediaFile> = emptyList(),
)
