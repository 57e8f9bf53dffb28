package io.telrarel.orknux.shell

/**
 * Cuts a streaming reply into the pieces worth synthesising, leaving the rest in order.
 *
 * The text is cut only at natural ends. The cut is a POSITION, not a removal: the caller learns
 * how far the spoken pieces reach and keeps the remainder for later.
 */
object SpeechChunker {

    /**
     * What was speakable so far, as pieces.
     *
     * [parts] are ready to voice. [upTo] counts how much of the text they came from, so a caller
     * re-cutting the same text knows where the unspoken remainder starts.
     */
    data class Cut(val parts: List<String>, val upTo: Int)

    /**
     * The speakable pieces among [text], via [chunking]'s own definition of an end.
     *
     * A sentence ends where its punctuation does (quotes and brackets after it count as part of
     * it) or at a line break, a paragraph at a blank line; any other style has no natural ends.
     * [whole] says the text will not grow — everything past the last end is then spoken rather
     * than held back.
     */
    fun pieces(text: String, whole: Boolean, chunking: String): Cut {
        /**
         * Each cut is the index just past a boundary match; a style with no pattern yields no
         * cuts.
         */
        val cuts = (boundaryPattern(chunking)?.findAll(text)?.map { it.range.last + 1 }?.toMutableList()
            ?: mutableListOf())
        /**
         * For "Hi. Bye" with whole set, cuts become 3 and 7, so the trailing "Bye" is spoken
         * instead of held.
         */
        if (whole && cuts.lastOrNull() != text.length) cuts += text.length
        val out = mutableListOf<String>()
        var from = 0
        var at = 0
        while (at < cuts.size) {
            var upTo = cuts[at]
            // SENTENCE joins: following sentences are added to the piece as long as it stays
            // within [LONGEST_TO_SPEAK]. PARAGRAPH ends never join.
            if (chunking == "SENTENCE") {
                // A following cut is absorbed only while the span from the piece's start stays
                // within 220 chars; a single longer sentence is still emitted whole.
                while (at + 1 < cuts.size && cuts[at + 1] - from <= LONGEST_TO_SPEAK) upTo = cuts[++at]
            }
            out += text.substring(from, upTo)
            from = upTo
            at++
        }
        // Trimmed here, empties dropped: a stray blank line between pieces is not worth
        // synthesising.
        return Cut(out.map { it.trim() }.filter { it.isNotEmpty() }, from)
    }

    /**
     * Terminal punctuation must be followed by whitespace, so "3.5" or a sentence still streaming
     * is not cut.
     */
    private val SENTENCE_END = Regex("""[.!?\u2026][\"')\]]*(?=\s)|\n""")
    private val PARAGRAPH_END = Regex("""\n[ \t]*\n+""")

    // The boundary per style.
    private fun boundaryPattern(chunking: String): Regex? = when (chunking) {
        "SENTENCE" -> SENTENCE_END
        "PARAGRAPH" -> PARAGRAPH_END
        else -> null // no natural ends
    }

    /** Length bounds in characters; [LONGEST_TO_SPEAK] caps how far sentences are joined. */
    const val SHORTEST_TO_SPEAK = 24
    const val LONGEST_TO_SPEAK = 220
}
