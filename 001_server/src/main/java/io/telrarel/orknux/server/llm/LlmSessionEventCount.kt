package io.telrarel.orknux.server.llm

/** A count per session, as an aggregate query returns it. */
interface LlmSessionEventCount {
    /**
     * These names must match the aliases `sessionId` and `total` in the query that fills them.
     */
    val sessionId: Long
    val total: Long
}
