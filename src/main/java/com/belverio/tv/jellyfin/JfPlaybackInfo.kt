package com.belverio.tv.jellyfin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** `/Items/{id}/PlaybackInfo`: the media sources as the server will play them, and the play session. */
@Serializable
data class JfPlaybackInfo(
    @SerialName("MediaSources") val mediaSources: List<JfMediaSource> = emptyList(),
    @SerialName("PlaySessionId") val playSessionId: String? = null,
)
