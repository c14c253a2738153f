package com.belverio.tv.player

import android.media.MediaCodecList

/**
 * Queries the device's available hardware/software decoders so we can verify a stream
 * will actually play before attempting it — no hardcoded codec profiles. Maps the
 * server's codec names (e.g. "hevc") to standard Android media MIME types and checks
 * MediaCodecList. Container support is checked against a fixed list.
 */
object Decoders {
    /**
     * Keys are the server's codec names; every alias target must be one of these keys.
     */
    private val videoMimes = mapOf(
        "h264" to "video/avc",
        "hevc" to "video/hevc",
        "vp8" to "video/x-vnd.on2.vp8",
        "vp9" to "video/x-vnd.on2.vp9",
        "av1" to "video/av01",
        "mpeg2video" to "video/mpeg2",
        "mpeg4" to "video/mp4v-es",
        "h263" to "video/3gpp",
    )
    private val aliases = mapOf("avc" to "h264", "h265" to "hevc", "mpeg2" to "mpeg2video")

    // Containers ExoPlayer can demux directly (it handles most muxed formats).
    val containers = setOf(
        "mp4", "m4v", "mov", "mkv", "matroska", "webm", "ts", "mpegts", "m2ts", "mpeg",
        "mpg", "avi", "flv", "3gp",
    )

    /** Video codecs this device can decode in hardware/software ("hevc" → "video/hevc"). */
    val videoCodecs: Set<String> by lazy {
        // Decoders only, lowercased so matching does not depend on the case each codec reports.
        val supported = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
            .asSequence()
            .filter { !it.isEncoder }
            .flatMap { it.supportedTypes.asSequence() }
            .map { it.lowercase() }
            .toSet()
        // Yields server codec names, not MIME types, so canPlay compares names directly.
        videoMimes.filterValues { it in supported }.keys
    }

    /** Whether [videoCodec]/[container] can be played directly on this device. */
    fun canPlay(videoCodec: String?, container: String?): Boolean {
        // "H265" becomes "hevc"; unknown names pass through and fail the next check.
        val codec = videoCodec?.lowercase()?.let { aliases[it] ?: it }
        // A null codec skips this check.
        if (codec != null && codec !in videoCodecs) return false
        if (container != null) {
            // The container may be a comma list; "mov,mp4,m4a" passes because one entry is known.
            val containerOk = container.lowercase().split(',').any { it.trim() in containers }
            if (!containerOk) return false
        }
        return true
    }
}
