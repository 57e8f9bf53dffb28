package io.telrarel.orknux.shell

/**
 * End-of-turn detection: silence after speech ends the turn.
 *
 * The detector adapts to the room it is in. Its floor tracks the recorded quiet level -
 * fast downward and slow upward - and voice means loud relative to that floor, or past a
 * fixed level.
 *
 * Silence is anchored to speech's END, not to wherever it began.
 *
 * All clocks are passed in. Not thread-safe, apart from reading [level].
 */
class TurnDetector(private val settings: () -> VoiceSettings) {

    /** What the last frames added up to. */
    sealed interface Heard {
        /** Keep listening. */
        data object Nothing : Heard
        /** Silence followed speech, or the window ran too long: the turn is over. */
        data class Ended(val spoke: Boolean) : Heard
        /** Sustained voice while interruptible (barge-in mode only). */
        data object BargeIn : Heard
    }

    private var startedAt = -1L
    private var spokeAt: Long? = null
    private var floor = 0.02
    /** When the current over-floor streak began (barge-in mode only). */
    private var overSince: Long? = null
    /** Last time a frame was over the floor: streaks tolerate gaps of up to half the barge-in time. */
    private var overLast = 0L

    /** Whether speech was heard since the last restart. */
    val spoke: Boolean get() = spokeAt != null

    /**
     * The meter level, from 0 to 1. Volatile so another thread may read it while
     * frames are fed.
     */
    @Volatile
    var level: Double = 0.0
        private set

    /** Starts a fresh listening window at [now]. */
    fun restart(now: Long) {
        startedAt = now
        spokeAt = null
        overSince = null
    }

    /**
     * Feeds one frame. [muted] frames never count as voice; [interruptible] enables
     * barge-in detection when the settings give it a time.
     */
    fun frame(loudness: Double, now: Long, muted: Boolean = false, interruptible: Boolean = false): Heard {
        // A detector fed frames before any restart starts its window at the first frame.
        if (startedAt < 0) startedAt = now
        val p = settings()
        // Meter scaling: six times the loudness, capped at full, zero below 0.01.
        level = if (loudness < 0.01) 0.0 else (loudness * 6).coerceAtMost(1.0)
        // Fast down, slow up: silence wins instantly, loudness tugs slowly.
        floor = if (loudness < floor) loudness else floor * 0.999 + loudness * 0.001
        // Voice is loudness above overRoom times the floor, with a minimum threshold of 0.01, or
        // anything above 0.02 regardless of floor. A floor of 0.005 with overRoom 3 gives a
        // threshold of 0.015.
        val aVoice = !muted && (loudness > maxOf(floor * p.overRoom, 0.01) || loudness > 0.02)
        if (aVoice) spokeAt = now

        // Barge-in needs SUSTAINED voice, counting OVER-THRESHOLD TIME not frames. A gap of
        // up to half the barge-in time is forgiven; a longer one resets the streak.
        if (interruptible && p.bargeMs > 0) {
            if (aVoice) {
                // A new streak starts on the first voiced frame, or when the last one was more
                // than half the barge-in time ago. With bargeMs 600, a 300 ms gap is bridged and a
                // 301 ms gap is not.
                if (overSince == null || now - overLast > p.bargeMs / 2) overSince = now
                overLast = now
                if (now - (overSince ?: now) >= p.bargeMs) {
                    // Cleared on firing, so continued speech needs a full new streak before
                    // reporting again.
                    overSince = null
                    return Heard.BargeIn
                }
            }
        } else {
            // Outside barge-in mode, any streak is dropped so it cannot carry over into the next
            // interruptible window.
            overSince = null
        }

        // Counts from the last voiced frame, so a long utterance still gets the full pause after
        // it ends.
        val quietLongEnough = spokeAt?.let { now - it > p.pauseMs } ?: false
        // Ends the window even when nobody spoke, reported as Ended(false).
        val goneOnTooLong = now - startedAt > p.unattendedMs
        if (!quietLongEnough && !goneOnTooLong) return Heard.Nothing
        val said = spokeAt != null
        restart(now)
        return Heard.Ended(said)
    }

    companion object {
        /**
         * RMS of 16-bit little-endian mono PCM. [length] is the prefix actually filled
         * in the buffer (defaults to the whole array).
         */
        fun loudness(pcm: ByteArray, length: Int = pcm.size): Double {
            val samples = length / 2
            if (samples == 0) return 0.0
            var sum = 0.0
            var i = 0
            // An odd trailing byte is ignored, matching the division by whole samples.
            while (i + 1 < length) {
                // Builds the signed sample from the high byte and the masked low byte, then scales
                // it to -1..1. Bytes 0x00 0x80 give -32768, which is -1.0.
                val s = (pcm[i + 1].toInt() shl 8 or (pcm[i].toInt() and 0xff)).toShort().toDouble() / 32768.0
                sum += s * s
                i += 2
            }
            return kotlin.math.sqrt(sum / samples)
        }
    }
}
