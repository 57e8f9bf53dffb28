package io.telrarel.orknux.server.box

import org.springframework.data.jpa.repository.JpaRepository

/**
 * Sessions newest first, and the id breaks ties when two sessions share a creation time.
 */
interface BoxSessionRepository : JpaRepository<BoxSession, Long> {
    fun findByLlmSessionIdOrderByCreatedAtDescIdDesc(llmSessionId: Long): List<BoxSession>

    /** The sessions of several LLM sessions, newest first. */
    fun findByLlmSessionIdInOrderByCreatedAtDescIdDesc(llmSessionIds: Collection<Long>): List<BoxSession>

    /** The open sessions of one box. */
    fun findByBoxKindAndBoxIdAndClosedAtIsNull(boxKind: BoxKind, boxId: Long?): List<BoxSession>

    /** The latest 200 sessions of one box, newest first. */
    fun findTop200ByBoxKindAndBoxIdOrderByCreatedAtDescIdDesc(boxKind: BoxKind, boxId: Long?): List<BoxSession>
}
