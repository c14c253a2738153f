package com.belverio.tv

import com.belverio.tv.assets.CatalogEntry
import com.belverio.tv.media.Playable
import com.belverio.tv.menu.LastStop
import com.belverio.tv.store.KeptSession
import kotlinx.serialization.json.JsonObject

/** An open title menu with its entry, media and resume data. */
data class OpenMenu(
    val title: String,
    val entry: CatalogEntry,
    /** output name -> playable. */
    val media: Map<String, Playable>,
    val lastStop: LastStop?,
    /** media id -> its angles' streams, by position, null where an angle has no match (empty by default). */
    val angles: Map<String, List<Playable?>> = emptyMap(),
    /** the kept session, if any. */
    val kept: KeptSession? = null,
    /** the session document, if any. */
    val session: JsonObject? = null,
    /** whether to resume. */
    val resume: Boolean = false,
)
