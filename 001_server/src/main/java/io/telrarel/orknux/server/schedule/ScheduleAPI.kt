/*
 * Serves the GraphQL reads and mutations for agent schedules: paged workspace listings, a
 * session's list, a stop by hand, and the two admin-set guards. Each entry point checks access
 * first, through WorkspaceAccess or SessionVisibility, before it reads a repository or calls the
 * service or settings. Listings fetch session titles in one batch and pass them to
 * ScheduleView.of, so a missing session gives a null title rather than an error. Each change is
 * written to the workspace audit only after the service or settings call returns, so a call that
 * throws leaves no audit entry.
 */
package io.telrarel.orknux.server.schedule

import io.telrarel.orknux.server.llm.LlmSessionRepository
import io.telrarel.orknux.server.llm.SessionVisibility
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import org.springframework.data.domain.PageRequest
import org.springframework.data.repository.findByIdOrNull
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Controller

/**
 * Reads of the workspace's and a session's schedules, stopping a schedule by hand, and the two
 * admin guards on scheduling.
 */
@Controller
class ScheduleAPI(
    private val schedules: AgentScheduleRepository,
    private val service: ScheduleService,
    private val settings: ScheduleSettings,
    private val sessions: LlmSessionRepository,
    private val access: WorkspaceAccess,
    private val visibility: SessionVisibility,
    private val auditRecorder: WorkspaceAuditRecorder,
) {

    /** One page of the workspace's active schedules, or of its ended ones when [ended] is true. */
    @QueryMapping
    fun schedules(
        @Argument workspaceId: Long,
        @Argument ended: Boolean?,
        @Argument page: Int?,
        @Argument size: Int?,
    ): SchedulePageView {
        access.requireVisible(workspaceId)
        // A missing or negative page becomes 0, and the size is held to 1..200, so size 500 gives
        // pages of 200 and size 0 gives pages of 1.
        val pageable = PageRequest.of((page ?: 0).coerceAtLeast(0), (size ?: DEFAULT_PAGE).coerceIn(1, LARGEST_PAGE))
        val found =
            if (ended == true) {
                // "Ended" means any status other than ACTIVE, ordered by finishedAt so that the
                // most recently ended come first.
                schedules.findByWorkspaceIdAndStatusNotOrderByFinishedAtDescIdDesc(workspaceId, ScheduleStatus.ACTIVE, pageable)
            } else {
                schedules.findByWorkspaceIdAndStatusOrderByCreatedAtDescIdDesc(workspaceId, ScheduleStatus.ACTIVE, pageable)
            }
        // One lookup over the distinct session ids of this page; a schedule whose session row is
        // gone gets no entry and so a null title.
        val titles =
            sessions
                .findAllById(found.content.map { it.sessionId }.distinct())
                .associate { requireNotNull(it.id) to it.title }
        return SchedulePageView(
            content = found.content.map { ScheduleView.of(it, titles[it.sessionId]) },
            page = found.number,
            size = found.size,
            totalElements = found.totalElements.toInt(),
            totalPages = found.totalPages,
        )
    }

    /** Up to 100 of a session's schedules, newest first. */
    @QueryMapping
    fun sessionSchedules(
        @Argument sessionId: Long,
    ): List<ScheduleView> {
        // requireReadable both checks access and returns the session, whose title is reused for
        // every row because all rows share that session.
        val session = visibility.requireReadable(sessionId)
        return schedules.findTop100BySessionIdOrderByCreatedAtDescIdDesc(sessionId)
            .map { ScheduleView.of(it, session.title) }
    }

    /** Stops one schedule by hand and records it in the workspace audit. */
    @MutationMapping
    fun stopSchedule(
        @Argument id: Long,
    ): ScheduleView {
        // The row is loaded first so that the access check runs against the schedule's own
        // workspace; an unknown id fails here with ScheduleNotFoundException.
        val before = schedules.findByIdOrNull(id) ?: throw ScheduleNotFoundException(id)
        access.requireVisible(before.workspaceId)
        // The service returns the stopped row, whose values feed the audit text and the view;
        // without a signed-in user the stop is attributed to "system".
        val schedule = service.stop(id, currentUser())
        auditRecorder.record(
            schedule.workspaceId,
            WorkspaceAuditCategory.AGENT,
            "Schedule #$id of ${schedule.agentName} stopped",
        )
        // The title is looked up separately, and a missing session leaves it null.
        return ScheduleView.of(schedule, sessions.findByIdOrNull(schedule.sessionId)?.title)
    }

    /** The current [ScheduleSettingsView]. */
    @QueryMapping
    fun scheduleSettings(): ScheduleSettingsView {
        // Reading the guards is for admins only, like changing them.
        access.requireAdmin()
        return view()
    }

    /**
     * The audit entry has no workspace because the guard is not tied to one workspace.
     */
    @MutationMapping
    fun setScheduleMinIntervalSeconds(
        @Argument seconds: Int,
    ): ScheduleSettingsView {
        access.requireAdmin()
        settings.setMinIntervalSeconds(seconds, currentUser())
        auditRecorder.record(
            null,
            WorkspaceAuditCategory.AGENT,
            "Shortest schedule interval set to $seconds seconds",
        )
        // The guards are read back from settings, so the response shows the effective value next
        // to the configured one.
        return view()
    }

    @MutationMapping
    fun setScheduleMaxPerAgent(
        @Argument count: Int,
    ): ScheduleSettingsView {
        access.requireAdmin()
        settings.setMaxPerAgent(count, currentUser())
        auditRecorder.record(
            null,
            WorkspaceAuditCategory.AGENT,
            "Schedules per agent set to $count",
        )
        return view()
    }

    /** Both guards, each with its effective and its configured value. */
    private fun view(): ScheduleSettingsView =
        ScheduleSettingsView(
            minIntervalSeconds = settings.minIntervalSeconds(),
            minIntervalSecondsConfigured = settings.minIntervalSecondsConfigured(),
            maxPerAgent = settings.maxPerAgent(),
            maxPerAgentConfigured = settings.maxPerAgentConfigured(),
        )

    /** The signed-in user's name, or "system" when there is none. */
    private fun currentUser(): String = SecurityContextHolder.getContext().authentication?.name ?: "system"

    /**
     * Used only by schedules() to build its PageRequest.
     */
    private companion object {
        /** The default page length, and the largest one a caller may name. */
        const val DEFAULT_PAGE = 50
        const val LARGEST_PAGE = 200
    }
}
