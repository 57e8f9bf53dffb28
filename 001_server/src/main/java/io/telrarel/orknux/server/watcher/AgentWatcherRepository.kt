package io.telrarel.orknux.server.watcher

import java.time.OffsetDateTime
import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param

interface AgentWatcherRepository : JpaRepository<AgentWatcher, Long> {

    /** Ids of the watchers in [status] whose next call is due by [now], earliest first. */
    @Query("SELECT w.id FROM AgentWatcher w WHERE w.status = :status AND w.nextCheckAt <= :now ORDER BY w.nextCheckAt, w.id")
    fun dueIds(@Param("status") status: WatcherStatus, @Param("now") now: OffsetDateTime): List<Long>

    /**
     * Counts an agent's running watchers against the per-agent limit.
     */
    fun countByAgentIdAndStatus(agentId: Long, status: WatcherStatus): Long

    /**
     * Watchers set with no agent id are held by their session instead; this and the session list
     * below cover those.
     */
    fun countBySessionIdAndAgentIdIsNullAndStatus(sessionId: Long, status: WatcherStatus): Long

    fun findByAgentIdAndStatusOrderByCreatedAtAscIdAsc(agentId: Long, status: WatcherStatus): List<AgentWatcher>

    fun findBySessionIdAndAgentIdIsNullAndStatusOrderByCreatedAtAscIdAsc(sessionId: Long, status: WatcherStatus): List<AgentWatcher>

    /**
     * At most 100, newest first, with ties on createdAt broken by id.
     */
    fun findTop100BySessionIdOrderByCreatedAtDescIdDesc(sessionId: Long): List<AgentWatcher>

    fun findByWorkspaceIdAndStatusOrderByCreatedAtDescIdDesc(workspaceId: Long, status: WatcherStatus, pageable: Pageable): Page<AgentWatcher>

    /**
     * Ended watchers are those in any status but the one passed, the most recently finished first.
     */
    fun findByWorkspaceIdAndStatusNotOrderByFinishedAtDescIdDesc(workspaceId: Long, status: WatcherStatus, pageable: Pageable): Page<AgentWatcher>
}
