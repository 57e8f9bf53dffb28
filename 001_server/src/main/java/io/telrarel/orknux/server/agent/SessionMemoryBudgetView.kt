package io.telrarel.orknux.server.agent

import io.telrarel.orknux.server.llm.ResolvedMemoryBudget

/** A session's memory budget, in tokens. */
data class SessionMemoryBudgetView(
    val share: Int?,
    val contextWindow: Int?,
    val derived: Boolean,
    val inherited: Boolean,
    val totalTokens: Int,
    val conversationTokens: Int,
    val toolResultTokens: Int,
    val longestResultTokens: Int,
    val turns: Int,
    val toolResults: Int,
    val refusal: String?,
) {
    /** Counts characters at four to a token. */
    constructor(resolved: ResolvedMemoryBudget) : this(
        resolved.share,
        resolved.contextWindow,
        resolved.derived,
        resolved.inherited,
        resolved.budget.totalChars / 4,
        resolved.budget.memoryChars / 4,
        resolved.budget.recallChars / 4,
        resolved.budget.longestResult / 4,
        resolved.budget.turns,
        resolved.budget.results,
        resolved.refusal,
    )
}
