package io.telrarel.orknux.shell

/**
 * A bounded memory: keeps the most recent [limit] chars of what you append and throws the rest
 * away.
 *
 * Char appends are cheap: the buffer trims only once it has grown to twice the limit, then cuts
 * back to the limit. That amortises the copy across appends. String appends trim as soon as the
 * limit is passed.
 */
class TailBuffer(private val limit: Int) {
    private val kept = StringBuilder()

    /** True once anything earlier than the limit has been discarded. */
    var dropped: Boolean = false
        private set

    /** Append [count] chars of [chars] — the reader loans us its own scratch buffer. */
    @Synchronized
    fun append(chars: CharArray, count: Int) {
        kept.append(chars, 0, count)
        // With limit 100, chars accumulate to 201 before one copy trims back to 100.
        if (kept.length > limit * 2) trim()
    }

    /** Append text that has already become a String. */
    @Synchronized
    fun append(text: String) {
        kept.append(text)
        if (kept.length > limit) trim()
    }

    private fun trim() {
        // Needed because text() calls this unconditionally.
        if (kept.length <= limit) return
        kept.delete(0, kept.length - limit)
        dropped = true
    }

    /** The chars kept, oldest first. */
    @Synchronized
    fun text(): String {
        // Char appends may have left up to twice the limit, so the result is trimmed before
        // returning.
        trim()
        return kept.toString()
    }
}
