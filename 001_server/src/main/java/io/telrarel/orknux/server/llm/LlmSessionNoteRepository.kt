/*
 * Reads a session's notes oldest first, with id breaking ties, and counts them.
 */
package io.telrarel.orknux.server.llm

import org.springframework.data.jpa.repository.JpaRepository

interface LlmSessionNoteRepository : JpaRepository<LlmSessionNote, Long> {
    fun findBySessionIdOrderByWrittenAtAscIdAsc(sessionId: Long): List<LlmSessionNote>

    fun countBySessionId(sessionId: Long): Long
}
