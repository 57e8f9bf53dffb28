package io.telrarel.orknux.shell

/** How fast the model reads the prompt and writes its answer in this conversation, for the status bar. */
class Speeds {
    @Volatile private var decoding: Double? = null
    @Volatile private var readFrom: Pair<Long, Long>? = null
    @Volatile private var reading: Double? = null

    /** The model wrote [perSecond] tokens a second. */
    fun decoded(perSecond: Double) {
        decoding = perSecond
    }

    /** The model has read [tokens] of the prompt so far; the rate runs from the first report of a prompt. */
    fun read(tokens: Long) {
        val now = System.currentTimeMillis()
        val from = readFrom
        // A count lower than the first one seen starts a new prompt.
        if (from == null || tokens < from.second) {
            readFrom = now to tokens
            return
        }
        if (now > from.first && tokens > from.second) reading = (tokens - from.second) * 1000.0 / (now - from.first)
    }

    /** The speeds known so far, or null when none is. */
    fun said(): String? = listOfNotNull(
        reading?.let { "reads %.0f tok/s".format(it) },
        decoding?.let { "writes %.0f tok/s".format(it) },
    ).joinToString(" · ").ifEmpty { null }
}
