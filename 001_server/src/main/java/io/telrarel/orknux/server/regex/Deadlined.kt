package io.telrarel.orknux.server.regex

/**
 * A view of a [CharSequence] which checks a clock on every [EVERY]th character
 * asked for, and throws a [RegexTooSlowException] once the deadline has passed
 * or the thread has been interrupted.
 */
internal class Deadlined(
    private val text: CharSequence,
    private val deadline: Long,
    private val seconds: Int,
) : CharSequence {

    override val length: Int get() = text.length

    /**
     * Reads are counted per instance and never synchronised, so one view serves one match on one
     * thread.
     */
    private var reads = 0

    override fun get(index: Int): Char {
        reads++
        if (reads >= EVERY) {
            reads = 0
            // Subtracting before comparing stays right when nanoTime wraps, where comparing
            // nanoTime with deadline directly would not.
            if (System.nanoTime() - deadline > 0 || Thread.currentThread().isInterrupted) {
                throw RegexTooSlowException(seconds)
            }
        }
        return text[index]
    }

    /**
     * Subsequences are handed back unwrapped, so reads through them skip the clock check.
     */
    override fun subSequence(startIndex: Int, endIndex: Int): CharSequence = text.subSequence(startIndex, endIndex)

    override fun toString(): String = text.toString()

    private companion object {
        const val EVERY = 1024
    }
}
