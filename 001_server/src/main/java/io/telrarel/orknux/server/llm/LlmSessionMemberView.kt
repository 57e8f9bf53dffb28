package io.telrarel.orknux.server.llm

/** One member of an LLM session: its identity, place in the session tree ([main], [depth])
 * and current state flags. */
data class LlmSessionMemberView(
    val id: Long,
    val key: String,
    val title: String,
    val main: Boolean,
    val depth: Int,
    val active: Boolean,
    val working: Boolean,
    val lastEventAt: String?,
)
