package io.telrarel.orknux.server.task

import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param
import java.time.OffsetDateTime

interface TaskRepository : JpaRepository<Task, Long> {
  /**
   * Returns null when no task has that session; if several do, any one may come back.
   */
  fun findFirstBySessionId(sessionId: Long): Task?

  fun findByWorkspaceId(workspaceId: Long, pageable: Pageable): Page<Task>

  /** Case-insensitive title search within one workspace. */
  @Query(
    """
        SELECT t FROM Task t
        WHERE t.workspaceId = :workspaceId
          AND LOWER(t.title) LIKE LOWER(CONCAT('%', :looking, '%'))
        """
  )
  /**
   * The text is matched anywhere in the title, so "fix" finds "Prefix"; an empty string matches
   * every title. Percent and underscore in it act as LIKE wildcards.
   */
  fun searching(
    @Param("workspaceId") workspaceId: Long,
    @Param("looking") looking: String,
    pageable: Pageable,
  ): Page<Task>

  /**
   * Same title match as searching, further limited to one status.
   */
  @Query(
    """
        SELECT t FROM Task t
        WHERE t.workspaceId = :workspaceId AND t.status = :status
          AND LOWER(t.title) LIKE LOWER(CONCAT('%', :looking, '%'))
        """
  )
  /**
   * Paged like searching; the given pageable sets order and page size.
   */
  fun searchingWithStatus(
    @Param("workspaceId") workspaceId: Long,
    @Param("status") status: TaskStatus,
    @Param("looking") looking: String,
    pageable: Pageable,
  ): Page<Task>

  /**
   * Paged; no title filter, so this is the status-only listing.
   */
  fun findByWorkspaceIdAndStatus(workspaceId: Long, status: TaskStatus, pageable: Pageable): Page<Task>

  /** An issue's tasks, newest first. */
  fun findByIssueIdOrderByCreatedAtDescIdDesc(issueId: Long): List<Task>

  /** Tasks in any of the given statuses. */
  @Query("select t from Task t where t.status in :statuses")
  fun inState(statuses: Collection<TaskStatus>): List<Task>

  /** Ids of tasks in a status that were created before the given time. */
  @Query("select t.id from Task t where t.status = :status and t.createdAt < :before")
  fun idsInStateSince(status: TaskStatus, before: OffsetDateTime): List<Long>

  /** Of the given sessions, those whose tasks are in the given status. */
  @Query("select t.sessionId from Task t where t.sessionId in :sessionIds and t.status = :status")
  fun sessionsOfTasksIn(sessionIds: Collection<Long>, status: TaskStatus): List<Long>
}
