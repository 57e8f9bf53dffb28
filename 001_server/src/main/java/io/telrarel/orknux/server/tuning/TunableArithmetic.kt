package io.telrarel.orknux.server.tuning

/**
 * Size arithmetic for tunables, done in `Long` and held to what an `Int` can express so that a
 * product of large limits does not overflow silently.
 */
object TunableArithmetic {

    /**
     * A Long, so mb * MEGABYTE is done in Long arithmetic: 4096 megabytes gives 4294967296 bytes
     * rather than wrapping.
     */
    const val MEGABYTE = 1024L * 1024L

    /** An upper bound for the length of a text. */
    const val LONGEST_TEXT: Int = 1073741819

    /** The largest array a JVM will make, give or take its bookkeeping. */
    const val LARGEST_ARRAY: Int = Int.MAX_VALUE - 8

    /** [mb] megabytes in bytes. */
    fun bytesOf(mb: Int): Long = mb * MEGABYTE

    /** [a] plus [b], held in an `Int`. */
    fun plus(a: Int, b: Int): Int = held(a.toLong() + b)

    /** [a] times [b], held in an `Int`. */
    fun times(a: Int, b: Int): Int = held(a.toLong() * b)

    /** Clamps [value] to the range of an `Int`. */
    private fun held(value: Long): Int = value.coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt()
}
