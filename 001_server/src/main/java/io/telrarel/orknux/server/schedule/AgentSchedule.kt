package io.telrarel.orknux.server.schedule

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
 * One recurring run an agent set up for itself.
 *
 * [nextRunAt] is what the due query reads; [lastRunAt], [runs] and [outcome] record what has
 * run so far, so the whole state of a schedule lives in this row.
 *
 * [agentId] points at the agent record the call acted as, kept alongside [agentName] so the
 * row still names the agent when there is no record.
 */
@Entity
@Table(name = "agent_schedule")
class AgentSchedule(

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,

    @Column(name = "workspace_id", nullable = false)
    val workspaceId: Long,

    @Column(name = "session_id", nullable = false)
    val sessionId: Long,

    @Column(name = "agent_id")
    val agentId: Long?,

    @Column(name = "agent_name", nullable = false)
    val agentName: String,

    @Column(nullable = false, columnDefinition = "text")
    val note: String,

    @Column(name = "every_seconds")
    val everySeconds: Int? = null,

    @Column(length = 255)
    val cron: String? = null,

    /** Zone the cron is read in. */
    @Column(length = 64)
    val timezone: String? = null,

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 16)
    var status: ScheduleStatus = ScheduleStatus.ACTIVE,

    @Column(nullable = false)
    var runs: Int = 0,

    @Column(name = "max_runs")
    val maxRuns: Int? = null,

    @Column(name = "until_at")
    val untilAt: OffsetDateTime? = null,

    @Column(name = "created_at", nullable = false)
    val createdAt: OffsetDateTime = OffsetDateTime.now(),

    @Column(name = "next_run_at")
    var nextRunAt: OffsetDateTime?,

    @Column(name = "last_run_at")
    var lastRunAt: OffsetDateTime? = null,

    @Column(name = "finished_at")
    var finishedAt: OffsetDateTime? = null,

    /** How the last run ended. */
    @Column(length = 500)
    var outcome: String? = null,
)
