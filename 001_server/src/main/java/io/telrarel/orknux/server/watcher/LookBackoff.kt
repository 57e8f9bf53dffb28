package io.telrarel.orknux.server.watcher

import kotlin.math.ceil

/**
 * The shape of a look-back chain: when and how often the Watcher looks,
 * time-boxed to a given timeout.
 *
 * Everything here is pure arithmetic, so the timing behaviour is tested without
 * any real sleep.
 */
data class LookBackoff(val initialSeconds: Int, val multiplier: Double, val maxSeconds: Int) {

    /**
     * The next delay in a look-back chain: the current [delay] grown by [multiplier]
     * (ceiling, so a fraction of a second is not lost), capped at [maxSeconds]
     * and never below [delay].
     */
    fun after(delay: Int): Int =
        maxOf(delay, minOf(ceil(delay * multiplier), maxSeconds.toDouble()).toInt())

    /**
     * The offsets, in seconds from time zero, at which the Watcher looks, starting
     * at the larger of [initialSeconds] and [floor] and then backing off by
     * [multiplier] until [timeout] is reached or the chain has had [MOST_LOOKS]
     * chances, whichever comes first.
     */
    fun looksWithin(timeout: Int, floor: Int = 0): List<Long> {
        val at = mutableListOf<Long>()
        // With initialSeconds 2 and floor 5, the first look is at 5 seconds; with multiplier 2 and
        // max 60 the offsets run 5, 15, 35, 75.
        var delay = maxOf(initialSeconds, floor)
        var t = delay.toLong()
        // A look exactly at timeout is excluded. The size check bounds the list even when delays
        // stay small relative to a large timeout.
        while (t < timeout && at.size < MOST_LOOKS) {
            at += t
            delay = after(delay)
            // Long keeps the running offset from overflowing when many capped delays are summed.
            t += delay.toLong()
        }
        return at
    }

    /** A human-readable reason this shape is not usable, or null if it is valid. */
    fun problem(): String? = when {
        initialSeconds !in WATCHER_LOOK_INITIAL_RANGE -> "the initial delay must be between " +
            "${WATCHER_LOOK_INITIAL_RANGE.first} and ${WATCHER_LOOK_INITIAL_RANGE.last} seconds"
        // NaN fails every comparison, so without the isNaN check a NaN multiplier would slip past
        // both range tests and be accepted.
        multiplier.isNaN() || multiplier < WATCHER_LOOK_MULTIPLIER_RANGE.start ||
            multiplier > WATCHER_LOOK_MULTIPLIER_RANGE.endInclusive -> "the multiplier must be between " +
            "${WATCHER_LOOK_MULTIPLIER_RANGE.start} and ${WATCHER_LOOK_MULTIPLIER_RANGE.endInclusive}"
        maxSeconds !in WATCHER_LOOK_MAX_RANGE -> "the maximum delay must be between " +
            "${WATCHER_LOOK_MAX_RANGE.first} and ${WATCHER_LOOK_MAX_RANGE.last} seconds"
        // Checked last, so it only reports once both values are individually in range.
        maxSeconds < initialSeconds -> "the maximum delay must be at least the initial delay"
        else -> null
    }

    private companion object {
        /** The runaway guard: the longest chain built. */
        const val MOST_LOOKS = 10_000
    }
}
