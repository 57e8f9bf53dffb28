package io.telrarel.orknux.shell

/**
 * A subagent spawned from the session: which run it is, which agent it is named for, what it was
 * asked, whether it is still active, its token spend, and how deep it sits.
 */
data class Subagent(
    val sessionId: String,
    val agent: String,
    val about: String,
    val active: Boolean,
    /** Nesting depth under the session. */
    val depth: Int,
    val inputTokens: Long,
    val outputTokens: Long,
    val cost: String?,
    /** Whether the run is currently busy. */
    val working: Boolean = false,
)
