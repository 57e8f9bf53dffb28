package io.telrarel.orknux.server.box

/** A tin's capacity as it reported it: how it is used, and how much it has. */
data class BoxCapacity(val busy: Int, val idle: Int, val max: Int) {
    /**
     * Every session the tin has open, busy or idle, so with busy 3 and idle 2 this is 5.
     */
    val active: Int get() = busy + idle

    /** How much more it would take: its limit less what is busy, never below 0. */
    val free: Int get() = (max - busy).coerceAtLeast(0)
}
