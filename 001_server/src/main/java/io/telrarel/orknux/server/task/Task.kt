package io.telrarel.orknux.server.task

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.OffsetDateTime

/**
 * A piece of work an agent does in the background, turn after turn, in an LLM session of its own,
 * on behalf of whoever started it ([createdBy]).
 */
@Entity
@Table(name = "task")
class Task(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,
    @Column(name = "workspace_id", nullable = false) val workspaceId: Long,
    @Column(name = "agent_id", nullable = false) val agentId: Long,
    /** The LLM session the task's turns are written to. */
    @Column(name = "session_id") var sessionId: Long? = null,
    @Column(nullable = false, length = 200) var title: String,
    /** What the task is to do. */
    @Column(nullable = false, columnDefinition = "text") val prompt: String,
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 16)
    var status: TaskStatus = TaskStatus.QUEUED,
    /** The issue the task works on, when it was started from one. */
    @Column(name = "issue_id") val issueId: Long? = null,
    /** The turns taken so far. */
    @Column(nullable = false) var turns: Int = 0,
    /** The agent's last words: the task's result once it is done. */
    @Column(columnDefinition = "text") var result: String? = null,
    /** Why the task failed or was stopped. */
    @Column(columnDefinition = "text") var error: String? = null,
    @Column(name = "created_by", nullable = false, length = 255) val createdBy: String,
    @Column(name = "created_at", nullable = false) val createdAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(name = "started_at") var startedAt: OffsetDateTime? = null,
    /** Since when the task waits on a person; null while it does not. */
    @Column(name = "waiting_since") var waitingSince: OffsetDateTime? = null,
    @Column(name = "finished_at") var finishedAt: OffsetDateTime? = null,
)
