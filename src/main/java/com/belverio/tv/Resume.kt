package com.belverio.tv

import com.belverio.tv.media.Item

/** One item you can resume: which film (or episode) + how far in. [label] is what the
 *  chooser shows. */
data class Resume(
    val mediaId: String,
    val item: Item,
    val position: Double,
    val label: String,
    val audio: Int?,
    val subtitle: Int?,
    // When this item was last watched.
    val playedAtMs: Long,
)
