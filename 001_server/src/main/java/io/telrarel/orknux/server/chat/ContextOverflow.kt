/*
 * Reads the prompt size and context window from an overflow error message: two patterns capture
 * both numbers at once, otherwise each number is searched for on its own, so either may stay null.
 */
package io.telrarel.orknux.server.chat

/** Prompt-vs-window token counts parsed out of a context-overflow error message. */
data class ContextOverflow(val requested: Int?, val window: Int?) {

    companion object {
        // Compared against the lowercased message.
        private val LLAMA =
            Regex("request \\((\\d+) tokens\\) exceeds the available context size \\((\\d+) tokens\\)")
        private val OPENAI_WINDOW = Regex("maximum context length is (\\d+) tokens")
        private val OPENAI_SENT = Regex("(?:resulted in|requested) (\\d+) tokens")
        private val ANTHROPIC = Regex("prompt is too long: (\\d+) tokens > (\\d+)")

        fun of(reason: String): ContextOverflow {
            val said = reason.lowercase()
            // The first two-number match wins and the later patterns are skipped.
            LLAMA.find(said)?.let { return ContextOverflow(it.groupInt(1), it.groupInt(2)) }
            ANTHROPIC.find(said)?.let { return ContextOverflow(it.groupInt(1), it.groupInt(2)) }
            val requested = OPENAI_SENT.find(said)?.groupInt(1)
            // A message naming only the window, e.g. "maximum context length is 4096 tokens",
            // gives requested = null, window = 4096.
            val window = OPENAI_WINDOW.find(said)?.groupInt(1)
            return ContextOverflow(requested, window)
        }

        /**
         * Zero, or digits too long for an Int, yield null instead of a count.
         */
        private fun MatchResult.groupInt(group: Int) = groupValues[group].toIntOrNull()?.takeIf { it > 0 }
    }
}
