package io.telrarel.orknux.server.llm

import java.time.OffsetDateTime

/**
 * One thing a remembered session did: something said, a call made as a tool, or a thought,
 * along with who did it ([actor]), when it happened and how long it took ([millis]).
 *
 * [content] means whatever the role means: the words said, the call, the thought.
 */
data class RememberedTurn(
    val role: String,
    val content: String,
    val actor: String,
    val at: OffsetDateTime? = null,
    val millis: Long? = null,
    /** What the call came back with, or null when there is nothing. */
    val result: String? = null,
) {
    /**
     * Matched against the stored role string, so a role spelled any other way is not a call.
     */
    val called: Boolean get() = role == CALL

    /** True when this row is a piece of work rather than an exchange: a call or a thought. */
    val working: Boolean get() = called || thought

    /**
     * Kept apart from calls so a thought is never shown as a call, though both count as work.
     */
    val thought: Boolean get() = role == THOUGHT

    companion object {
        /**
         * The role recorded for a call a session made.
         */
        const val CALL = "tool"

        /**
         * The role recorded for what a session thinks, kept apart from [CALL].
         */
        const val THOUGHT = "thought"
    }
}
