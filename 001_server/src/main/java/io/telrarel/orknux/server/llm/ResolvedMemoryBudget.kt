package io.telrarel.orknux.server.llm

/** What a session's memory will get, and where that comes from. */
data class ResolvedMemoryBudget(
    val budget: SessionMemoryBudget,
    /** Share of the context window, or null when there is none. */
    val share: Int?,
    /** The context window, when known. */
    val contextWindow: Int?,
    val derived: Boolean,
    val inherited: Boolean,
    /** Why the budget was refused, or null when it was not. */
    val refusal: String?,
)
