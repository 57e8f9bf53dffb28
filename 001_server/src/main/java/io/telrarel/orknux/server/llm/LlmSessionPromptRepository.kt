package io.telrarel.orknux.server.llm

import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query

/**
 * Prompt lines are kept per session by sessionId.
 */
interface LlmSessionPromptRepository : JpaRepository<LlmSessionPromptLine, Long> {
    /**
     * Id order follows insertion order, since ids are identity-generated.
     */
    fun findBySessionIdOrderByIdAsc(sessionId: Long): List<LlmSessionPromptLine>

    /**
     * Removes every prompt line of the session; zero rows is allowed.
     */
    fun deleteBySessionId(sessionId: Long)

    /** Highest turn number among the session's prompt lines, or null if it has none. */
    @Query("select max(p.turnNo) from LlmSessionPromptLine p where p.sessionId = :sessionId")
    fun lastTurn(sessionId: Long): Int?
}
