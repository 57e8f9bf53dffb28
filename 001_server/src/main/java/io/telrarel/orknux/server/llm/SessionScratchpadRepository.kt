package io.telrarel.orknux.server.llm

import org.springframework.data.jpa.repository.JpaRepository

interface SessionScratchpadRepository : JpaRepository<SessionScratchpad, Long> {
    fun findBySessionIdOrderByNameAsc(sessionId: Long): List<SessionScratchpad>

    /**
     * One pad per session and name is expected. If two rows matched, this single-result lookup
     * would fail.
     */
    fun findBySessionIdAndName(sessionId: Long, name: String): SessionScratchpad?

    fun countBySessionId(sessionId: Long): Long
}
