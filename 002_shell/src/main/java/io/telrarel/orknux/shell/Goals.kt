package io.telrarel.orknux.shell

/** Parses `/goal` and renders its progress lines. */
object Goals {
    /**
     * Pull `/goal` apart. The request is one sentence - e.g. `replace sgemm with opengl until
     * //function has only llm and graphics calls` - so the work and the done-test are separated
     * by the first ` until `, whatever follows it belongs to the condition, and the optional
     * `max <n>` and `reviewer <model>` are recognised only at the very END of whatever is left.
     * That keeps a reviewer NAME that merely contains the word 'max' safe: 'super-max-4' is not
     * peeled apart.
     *
     * @throws IllegalArgumentException when a part needed to start the loop is missing.
     */
    fun parse(argument: String): GoalRequest {
        // Trimming first means the text can't start with whitespace, which the separator needs
        // before `until`.
        val text = argument.trim()
        // Only the first ` until ` splits, so a later `until` stays part of the condition.
        val split = SEPARATOR.find(text)
            ?: throw IllegalArgumentException(
                "Say when it is done: /goal <what> until <condition> [max <n>] [reviewer <model>]",
            )
        val goal = text.substring(0, split.range.first).trim()
        // The separator's range covers the spaces on both sides, so the condition starts one past
        // its end.
        var rest = text.substring(split.range.last + 1).trim()
        var max: Int? = null
        var reviewer: String? = null
        // Two passes catch both suffix orders: `max 3 reviewer x` peels the reviewer first, then
        // the cap on the second pass.
        repeat(2) {
            // A run of digits too large for Int makes toInt throw NumberFormatException, which is
            // an IllegalArgumentException.
            SUFFIX_MAX.find(rest)?.let { found ->
                max = found.groupValues[1].toInt()
                rest = rest.substring(0, found.range.first)
            }
            SUFFIX_REVIEWER.find(rest)?.let { found ->
                val named = found.groupValues[1]
                // `reviewer <model> max <n>`: the cap belongs to the loop, not the reviewer.
                val tail = Regex("""^(.*?)\s+max\s+(\d+)$""", RegexOption.IGNORE_CASE)
                    .find(named)
                if (tail != null) {
                    reviewer = tail.groupValues[1]
                    max = tail.groupValues[2].toInt()
                } else {
                    reviewer = named
                }
                rest = rest.substring(0, found.range.first)
            }
        }
        if (goal.isEmpty()) {
            throw IllegalArgumentException("What is the goal? /goal <what> until <condition>")
        }
        if (rest.isBlank()) {
            throw IllegalArgumentException("When is it met? /goal <what> until <condition>")
        }
        // Zero is rejected along with anything above 100. With no cap, the loop has no limit.
        max?.let {
            require(it in 1..100) { "max is between 1 and 100." }
        }
        // Quotes are stripped after trimming, so `reviewer "m"` yields m.
        return GoalRequest(goal, rest.trim(), max, reviewer?.trim()?.trim('"', '\''))
    }

    /** One rendered status line for a goal: the iteration, the verdict, and the last feedback. */
    fun verdictLine(
        state: GoalState,
        theme: Theme,
    ): String {
        // An unknown status is still shown, lowercased and muted.
        val tone = when (state.status) {
            "MET" -> theme.success("met")
            "STOPPED" -> theme.muted("stopped")
            "EXHAUSTED" -> theme.danger("out of iterations")
            "RUNNING" -> theme.warning("not met yet")
            else -> theme.muted(state.status.lowercase())
        }
        // Blank feedback adds nothing, not even the dash.
        val why = state.lastFeedback
            ?.takeIf { it.isNotBlank() }
            ?.let { theme.muted(" - ") + TurnRenderer.oneLine(it) }
            .orEmpty()
        return theme.accent("◆ Goal") +
            theme.muted(" · iteration ${state.iteration} of ${state.maxIterations ?: "∞"} · ") + tone + why
    }

    /** Splits the work from the done-condition. */
    private val SEPARATOR = Regex("""\s+until\s+""", RegexOption.IGNORE_CASE)

    /**
     * The whitespace required before `max` is why `super-max-4` never matches.
     */
    private val SUFFIX_MAX = Regex("""\s+max\s+(\d+)\s*$""", RegexOption.IGNORE_CASE)
    private val SUFFIX_REVIEWER = Regex("""\s+reviewer\s+(.+?)\s*$""", RegexOption.IGNORE_CASE)
}
