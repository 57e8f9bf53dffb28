package io.telrarel.orknux.server.agent

/**
 * The message a wake delivers to an agent that paused with a wake-up time.
 *
 * It tells the agent that nothing was done on its behalf while it was stopped,
 * and points it at watchers for waits a tool can observe.
 */
object WakeNote {

    /** The agent's own earlier question, followed by the wake notice and the note it left. */
    fun wokenQuestion(asked: String, note: String, spent: Int, allowed: Int): String {
        // Clamped at zero so a wake counted past its allowance reads "0 left" rather than a
        // negative number, e.g. spent 5 of allowed 3 gives 0.
        val remaining = (allowed - spent).coerceAtLeast(0)
        return buildString {
            // The agent's question comes first so the notice reads as the answer to it, separated
            // by a blank line.
            append(asked).appendLine()
            appendLine()
            append(
                "You stopped to wait, and you are being run again now because that wait is over " +
                    "(wait $spent of $allowed; $remaining left). Nothing happened on your behalf " +
                    "while you were stopped: whatever you said you would keep doing, you do now or not at all.",
            ).appendLine()
            // The note is printed verbatim on its own lines, so a multi-line note keeps its
            // layout.
            append("The note you left yourself:").appendLine()
            append(note).appendLine()
            appendLine()
            // No newline follows this last block, so the result ends without a trailing line
            // break.
            append(
                "If you are waiting for something one of your tools can see - a build finishing, a " +
                    "status changing - set a watcher with watcher_set instead of waking again: it " +
                    "calls the tool for you and wakes you when the result matches, and you finish " +
                    "without a wake. Wake again only where no tool can observe it or the condition " +
                    "cannot be written as a JSONPath or a regular expression. If this is a job that " +
                    "repeats on a timer - a message every few minutes - this is its next round: do " +
                    "it now, check whether it should stop, and unless it should, end your turn with " +
                    "finish_answer and wake_after_ms again. Finish without a wake only when the job is over.",
            )
        }
    }
}
