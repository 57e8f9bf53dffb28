package io.telrarel.orknux.server.watcher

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
 * A wait an agent handed to the server: call [tool] with [arguments] again and again, at a
 * growing delay, until [condition] holds on the part of the result at [toolResultPath], then
 * wake the agent in its session; or give up at [endsAt].
 */
@Entity
@Table(name = "agent_watcher")
class AgentWatcher(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,

    @Column(name = "workspace_id", nullable = false)
    val workspaceId: Long = 0,

    @Column(name = "session_id", nullable = false)
    val sessionId: Long = 0,

    @Column(name = "agent_id")
    val agentId: Long? = null,

    @Column(name = "agent_name", nullable = false)
    val agentName: String = "",

    @Column(nullable = false)
    val tool: String = "",

    @Column(nullable = false, columnDefinition = "text")
    val arguments: String = "{}",

    @Enumerated(EnumType.STRING)
    @Column(name = "condition_kind", nullable = false, length = 20)
    val kind: WatcherConditionKind = WatcherConditionKind.JSONPATH,

    @Column(nullable = false, columnDefinition = "text")
    val condition: String = "",

    @Column(name = "tool_result_path", nullable = false, length = 500)
    val toolResultPath: String = "$",

    @Column(name = "interval_seconds", nullable = false)
    val intervalSeconds: Int = 0,

    @Column(name = "timeout_seconds", nullable = false)
    val timeoutSeconds: Int = 0,

    @Column(columnDefinition = "text")
    val note: String? = null,

    @Column(length = 500)
    val description: String? = null,

    @Column(name = "agent_check_interval_seconds")
    val agentCheckIntervalSeconds: Int? = null,

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    var status: WatcherStatus = WatcherStatus.ACTIVE,

    @Column(nullable = false)
    var checks: Int = 0,

    /** The delay before the next call, grown by the look backoff after each. */
    @Column(name = "delay_seconds", nullable = false)
    var delaySeconds: Int = 0,

    @Column(name = "last_result", columnDefinition = "text")
    var lastResult: String? = null,

    @Column(name = "last_checked_at")
    var lastCheckedAt: OffsetDateTime? = null,

    @Column(name = "next_check_at")
    var nextCheckAt: OffsetDateTime? = null,

    @Column(name = "next_agent_check_at")
    var nextAgentCheckAt: OffsetDateTime? = null,

    @Column(name = "created_at", nullable = false)
    val createdAt: OffsetDateTime = OffsetDateTime.now(),

    @Column(name = "ends_at", nullable = false)
    val endsAt: OffsetDateTime = createdAt,

    @Column(name = "finished_at")
    var finishedAt: OffsetDateTime? = null,

    @Column(columnDefinition = "text")
    var outcome: String? = null,
)
