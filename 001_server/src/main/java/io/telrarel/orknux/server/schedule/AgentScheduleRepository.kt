package io.telrarel.orknux.server.schedule

import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param
import java.time.OffsetDateTime

/**
 * A row with a null nextRunAt never matches the due query, since the comparison with null is not
 * true, so such a schedule is never picked up whatever its status.
 */
interface AgentScheduleRepository : JpaRepository<AgentSchedule, Long> {

    /** Ids of the schedules in [status] that are due by [now], earliest first. */
    @Query(
        "SELECT s.id FROM AgentSchedule s WHERE s.status = :status " +
            "AND s.nextRunAt <= :now ORDER BY s.nextRunAt, s.id",
    )
    /**
     * Ordering by id after nextRunAt keeps the order stable when two schedules fall due at the
     * same instant.
     */
    fun dueIds(@Param("status") status: ScheduleStatus, @Param("now") now: OffsetDateTime): List<Long>

    /** How many schedules in [status] an agent holds. */
    fun countByAgentIdAndStatus(agentId: Long, status: ScheduleStatus): Long

    /** Same, for the schedules of a session that have no agent record. */
    fun countBySessionIdAndAgentIdIsNullAndStatus(sessionId: Long, status: ScheduleStatus): Long

    /** An agent's schedules in [status], oldest first. */
    fun findByAgentIdAndStatusOrderByCreatedAtAscIdAsc(agentId: Long, status: ScheduleStatus): List<AgentSchedule>

    /**
     * The schedules of a session that have no agent record, in the same oldest-first order as the
     * per-agent lookup.
     */
    fun findBySessionIdAndAgentIdIsNullAndStatusOrderByCreatedAtAscIdAsc(
        sessionId: Long,
        status: ScheduleStatus,
    ): List<AgentSchedule>

    /** Up to 100 of a session's schedules, newest first. */
    fun findTop100BySessionIdOrderByCreatedAtDescIdDesc(sessionId: Long): List<AgentSchedule>

    /** The workspace's schedules in [status], newest first. */
    fun findByWorkspaceIdAndStatusOrderByCreatedAtDescIdDesc(
        workspaceId: Long,
        status: ScheduleStatus,
        pageable: Pageable,
    ): Page<AgentSchedule>

    /** The workspace's schedules not in [status], most recently finished first. */
    fun findByWorkspaceIdAndStatusNotOrderByFinishedAtDescIdDesc(
        workspaceId: Long,
        status: ScheduleStatus,
        pageable: Pageable,
    ): Page<AgentSchedule>
}
