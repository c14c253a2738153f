package com.belverio.tv.player

/** One thing the player should play: a segment of a URL, optionally with a chosen video track and request headers. */
data class Clip(
  val url: String,
  val startSeconds: Double,
  val endSeconds: Double?,
  val videoTrack: Int? = null,
  val headers: Map<String, String> = emptyMap(),
)
