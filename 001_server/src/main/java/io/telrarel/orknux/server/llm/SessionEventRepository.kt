package io.telrarel.orknux.server.llm

import java.time.OffsetDateTime
import org.springframework.data.jpa.repository.JpaRepository

/** Data access for [SessionEvent]. */
interface SessionEventRepository : JpaRepository<SessionEvent, Long> {

    /**
     * These are the session's 100 newest events of one kind, delivered or not. Events created at
     * the same instant are ordered by id, newest first.
     */
    fun findTop100BySessionIdAndKindOrderByCreatedAtDescIdDesc(sessionId: Long, kind: SessionEventKind): List<SessionEvent>

    /** What a session may take now, oldest first. */
    fun findBySessionIdAndDeliveredAtIsNullAndDueAtLessThanEqualOrderByDueAtAscIdAsc(sessionId: Long, now: OffsetDateTime): List<SessionEvent>

    /** The untaken events that fell due after [after] and by [now]. */
    fun findByDeliveredAtIsNullAndDueAtGreaterThanAndDueAtLessThanEqual(after: OffsetDateTime, now: OffsetDateTime): List<SessionEvent>
}
