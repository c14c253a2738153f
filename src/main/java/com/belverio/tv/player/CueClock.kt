package com.belverio.tv.player

/**
 * Fires cue commands and holds as the playhead actually crosses them — a pure
 * state machine over observed position samples.
 *
 * A backward jump, or a forward jump larger than [SEEK_SECONDS], counts as a
 * seek: range cues are entered or left for the new position, but point cues
 * and holds in the skipped span do not fire. Small forward ticks fire what was
 * crossed, holds included.
 */
class CueClock(
  private val cues: List<CueWatch>,
  private val end: Double?,
  private val onCue: (String) -> Unit,
  private val onCueEnd: (String) -> Unit,
  private val onEnd: () -> Unit,
  private val holds: List<HoldWatch> = emptyList(),
  private val onHold: (HoldWatch) -> Unit = {},
) {
  private var last: Double? = null
  private val inside = mutableSetOf<String>()
  private var floor: Double? = null
  private var ended = false
  private var endAfterHold = false

  /** The hold the playhead is pinned behind, if any. */
  var holding: HoldWatch? = null
    private set

  /**
   * Restart at [position]. Samples before it are ignored until the playhead
   * reaches it, and any pending hold is dropped.
   */
  fun start(position: Double) {
    floor = position
    last = position
    holding = null
    endAfterHold = false
  }

  /** Feed one position sample; fires whatever was crossed since the last one. */
  fun tick(position: Double) {
    if (ended || holding != null) return
    floor?.let { if (position < it) return }
    floor = null
    val prev = last
    // Forward motion of at most SEEK_SECONDS between two samples is playback;
    // anything else is a seek.
    val playing = prev != null && position >= prev && position - prev <= SEEK_SECONDS
    // Stop at the first hold that playback crossed.
    val hold = if (playing) holds.firstOrNull { prev!! < it.at && it.at <= position } else null
    if (hold != null) {
      advance(prev, hold.at - BEFORE, played = true)
      holding = hold
      onHold(hold)
      return
    }
    advance(prev, position, played = playing)
  }

  /**
   * The output reached its declared end. A pending hold takes precedence:
   * returns false and the end is signalled on [release] instead.
   */
  fun finish(): Boolean {
    if (holding != null) {
      endAfterHold = true
      return false
    }
    // Any hold after the last observed position is still pending.
    val current = last ?: 0.0
    val pending = holds.firstOrNull { it.at > current } ?: return true
    advance(current, pending.at - BEFORE, played = true)
    holding = pending
    endAfterHold = true
    onHold(pending)
    return false
  }

  /** Clear an operator freeze. Returns true only when the output had ended behind the hold. */
  fun release(): Boolean {
    val hold = holding ?: return false
    holding = null
    // Cross the hold point itself so point cues exactly at it fire now.
    advance(hold.at - BEFORE, hold.at, played = true)
    if (endAfterHold) {
      endAfterHold = false
      if (!ended) { ended = true; onEnd() }
      return true
    }
    return false
  }

  /** Drop a pending hold without marking the output complete. */
  fun cancelHold() {
    holding = null
    endAfterHold = false
  }

  /**
   * Transition every cue between two observed positions. Range cues update
   * entry/exit membership at the new position; point cues fire only when
   * [played]. The end callback is emitted last.
   */
  private fun advance(previous: Double?, position: Double, played: Boolean) {
      last = position
      for (cue in cues) {
        if (cue.at != null) {
          if (played && previous!! < cue.at && cue.at <= position) onCue(cue.id)
          continue
        }
        when {
          // A range missing either bound is ignored.
          cue.from == null || cue.to == null -> {}
          cue.from <= position && position < cue.to ->
            if (inside.add(cue.id)) onCue(cue.id)
          cue.id in inside -> { inside.remove(cue.id); onCueEnd(cue.id) }
        }
      }
      if (end != null && position >= end) { ended = true; onEnd() }
  }

  companion object {
    // Largest forward step between two samples still treated as playback.
    const val SEEK_SECONDS = 2.0
    // Offset below a hold's `at`, so cues exactly at the hold fire only on release.
    private const val BEFORE = 0.000001
  }
}
