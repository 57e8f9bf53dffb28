package io.telrarel.orknux.server.llm

/** What a session's memory may hold, in characters: in all, of the conversation, of recalled tool results, the longest one result, and how many turns and results. */
data class SessionMemoryBudget(
    val totalChars: Int,
    val memoryChars: Int,
    val recallChars: Int,
    val longestResult: Int,
    val turns: Int,
    val results: Int,
)
