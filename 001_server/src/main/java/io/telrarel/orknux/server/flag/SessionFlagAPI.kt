/*
 * Serves admin-only GraphQL reads and one mutation over session flags, each starting with
 * access.requireAdmin. Every path loads flags, then joins in session titles (falling back to the
 * session key) and workspace names from their repositories before mapping through toView. The
 * report builds a local-day period with periodOf and hands flagFilter's result to findAll. It then
 * derives counts, a per-day series with daysOf and a sorted, paged slice with arranged, all in
 * memory. The clear path stamps the flag, saves it and records an audit entry.
 */
package io.telrarel.orknux.server.flag

import io.telrarel.orknux.server.llm.LlmSessionRepository
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import io.telrarel.orknux.server.workspace.WorkspaceRepository
import org.springframework.data.repository.findByIdOrNull
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Controller
import org.springframework.transaction.annotation.Transactional
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The flag-history operator surface: the workspace-wide report, a per-session
 * log, and the clear mutation. Operator-only and tenant-free — global admin
 * may read and clear across every workspace.
 */
@Controller
internal class SessionFlagAPI(
    private val access: WorkspaceAccess,
    private val audit: WorkspaceAuditRecorder,
    private val flags: SessionFlagRepository,
    private val sessions: LlmSessionRepository,
    private val workspaces: WorkspaceRepository,
) {

    /**
     * The report for a period (default: last 30 local days): totals, per-type counts, the
     * worst severity, one point per day, and the page of rows.
     */
    @QueryMapping
    @Transactional(readOnly = true)
    fun sessionFlagReport(
        @Argument filter: SessionFlagFilter?,
        @Argument page: Int?,
        @Argument size: Int?,
        @Argument order: SessionFlagOrder?,
        @Argument ascending: Boolean?,
    ): SessionFlagReportView {
        access.requireAdmin()
        val (from, to) = periodOf(filter)
        // Every matching flag is loaded, and totals, the day series and sorting all use this full
        // list. Paging happens only at the end, so the counts cover the whole filtered period, not
        // just the returned page.
        val all = flags.findAll(
            flagFilter(from, to, filter?.workspaceId, filter?.type, filter?.severityFrom, filter?.severityTo, filter?.state, filter?.search),
        )
        // Sessions and workspaces are fetched in one batch each by distinct id rather than per
        // row. A flag whose session or workspace is not found gets a null title or name.
        val sessionsById = sessions.findAllById(all.map { it.sessionId }.toSet()).associateBy { it.id }
        val workspaceNames = workspaces.findAllById(all.map { it.workspaceId }.toSet()).associate { it.id to it.name }
        val rows = all.map { flag ->
            val session = sessionsById[flag.sessionId]
            flag.toView(session?.title ?: session?.sessionKey, workspaceNames[flag.workspaceId])
        }
        // Negative page indexes become 0, and size is clamped to 1..200 with a default of 25. For
        // example, page 2 with size 25 skips 50 rows and takes the next 25, and a page past the
        // end yields an empty list.
        val pageIndex = (page ?: 0).coerceAtLeast(0)
        val pageSize = (size ?: DEFAULT_PAGE).coerceIn(1, MAX_PAGE)
        return SessionFlagReportView(
            total = all.size,
            open = all.count { it.clearedAt == null },
            security = all.count { it.type == SessionFlagType.SECURITY },
            technical = all.count { it.type == SessionFlagType.TECHNICAL_ISSUE },
            highest = all.maxOfOrNull { it.severity },
            days = daysOf(all, from, to),
            rows = arranged(rows, order, ascending).drop(pageIndex * pageSize).take(pageSize),
        )
    }

    /** Every flag in one session, oldest first. */
    @QueryMapping
    @Transactional(readOnly = true)
    fun sessionFlags(@Argument sessionId: Long): List<SessionFlagView> {
        access.requireAdmin()
        val session = sessions.findByIdOrNull(sessionId)
        val workspaceName = session?.let { workspaces.findByIdOrNull(it.workspaceId)?.name }
        return flags.findBySessionIdOrderByFlaggedAtAscIdAsc(sessionId).map { flag ->
            flag.toView(session?.title ?: session?.sessionKey, workspaceName)
        }
    }

    /** Clears one flag, keeping it with who cleared it and when. */
    @MutationMapping
    @Transactional
    fun clearSessionFlag(@Argument id: Long): SessionFlagView {
        access.requireAdmin()
        // A missing id and an already-cleared flag both throw before anything is written. Clearing
        // is therefore not repeatable: a second clear on the same id fails.
        val found = flags.findByIdOrNull(id) ?: throw SessionFlagNotFoundException(id)
        if (found.clearedAt != null) throw SessionFlagAlreadyClearedException(id)
        found.clearedAt = OffsetDateTime.now()
        // Without an authenticated principal the clear is attributed to "system".
        found.clearedBy = SecurityContextHolder.getContext().authentication?.name ?: "system"
        flags.save(found)
        // Recorded after the save, naming both the flag id and its session id.
        audit.record(null, WorkspaceAuditCategory.AGENT, "Flag #$id on session #${found.sessionId} cleared")
        val session = sessions.findByIdOrNull(found.sessionId)
        val workspaceName = workspaces.findByIdOrNull(found.workspaceId)?.name
        return found.toView(session?.title ?: session?.sessionKey, workspaceName)
    }

    /**
     * requireNotNull(id) assumes the flag has been persisted. Both timestamps are rendered as ISO
     * offset strings, while the raw flaggedAt is also kept because arranged sorts on it by
     * default.
     */
    private fun SessionFlag.toView(sessionTitle: String?, workspaceName: String?) = SessionFlagView(
        id = requireNotNull(id),
        at = flaggedAt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
        workspaceId = workspaceId,
        workspaceName = workspaceName,
        sessionId = sessionId,
        sessionTitle = sessionTitle,
        agentName = agentName,
        type = type,
        severity = severity,
        note = note,
        state = state,
        clearedAt = clearedAt?.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
        clearedBy = clearedBy,
        flaggedAt = flaggedAt,
    )

    /** The period as a half-open range, in the system zone; default the last 30 days. */
    private fun periodOf(filter: SessionFlagFilter?): Pair<OffsetDateTime, OffsetDateTime> {
        val zone = ZoneId.systemDefault()
        // Bounds are parsed with LocalDate.parse, which throws on a string that is not an ISO
        // date.
        val end = filter?.to?.let(LocalDate::parse) ?: LocalDate.now(zone)
        // If today is day D and no bounds are given, start is D minus 29, giving 30 days including
        // today.
        val start = filter?.from?.let(LocalDate::parse) ?: end.minusDays(DEFAULT_DAYS - 1)
        // The end is exclusive, at midnight after the last day, so flags from any time on the 'to'
        // day are included.
        return start.atStartOfDay(zone).toOffsetDateTime() to end.plusDays(1).atStartOfDay(zone).toOffsetDateTime()
    }

    /** One (possibly all-zero) point per local day of the period, oldest first. */
    private fun daysOf(all: List<SessionFlag>, from: OffsetDateTime, to: OffsetDateTime): List<SessionFlagDayView> {
        val zone = ZoneId.systemDefault()
        // Each flag's instant is converted to the system zone before taking its date, matching how
        // periodOf built the bounds.
        val byDay = all.groupBy { it.flaggedAt.atZoneSameInstant(zone).toLocalDate() }
        val firstDay = from.atZoneSameInstant(zone).toLocalDate()
        // Subtracting a day turns the exclusive end back into the last included day. A 30-day
        // period therefore yields exactly 30 points, and days without flags appear as zeros.
        val lastDay = to.atZoneSameInstant(zone).toLocalDate().minusDays(1)
        return generateSequence(firstDay) { day -> day.plusDays(1) }
            .takeWhile { !it.isAfter(lastDay) }
            .map { day ->
                val flags = byDay[day] ?: emptyList()
                SessionFlagDayView(
                    day = day.toString(),
                    security = flags.count { it.type == SessionFlagType.SECURITY },
                    technical = flags.count { it.type == SessionFlagType.TECHNICAL_ISSUE },
                    severities = (0..5).map { level -> flags.count { it.severity == level } },
                )
            }.toList()
    }

    private fun arranged(
        rows: List<SessionFlagView>,
        order: SessionFlagOrder?,
        ascending: Boolean?,
    ): List<SessionFlagView> {
        // Text keys are lowercased for case-insensitive ordering. workspaceName and clearedBy may
        // be null, and nulls sort first when ascending.
        val key: (SessionFlagView) -> Comparable<*>? = when (order ?: SessionFlagOrder.FLAGGED_AT) {
            SessionFlagOrder.FLAGGED_AT -> { it -> it.flaggedAt }
            SessionFlagOrder.WORKSPACE -> { it -> it.workspaceName?.lowercase() }
            SessionFlagOrder.SESSION -> { it -> it.sessionId }
            SessionFlagOrder.AGENT -> { it -> it.agentName.lowercase() }
            SessionFlagOrder.TYPE -> { it -> it.type.name }
            SessionFlagOrder.SEVERITY -> { it -> it.severity }
            SessionFlagOrder.NOTE -> { it -> it.note.lowercase() }
            SessionFlagOrder.STATE -> { it -> it.state.name }
            SessionFlagOrder.CLEARED_BY -> { it -> it.clearedBy?.lowercase() }
        }
        // The cast lets one comparator serve every order. This works because each branch yields
        // keys of a single type, so naturalOrder always compares like with like.
        @Suppress("UNCHECKED_CAST")
        val comparator = compareBy<SessionFlagView, Comparable<Any>?>(nullsFirst(naturalOrder())) { key(it) as Comparable<Any>? }
        // Without an explicit direction, text orders default to ascending, and time, session and
        // severity default to descending. As a result, the default report shows the newest flags
        // first.
        val ascend = ascending ?: (order in TEXT_ORDERS)
        // Ties are broken by id, in the same direction as the main key.
        val sorted = if (ascend) comparator.thenBy { it.id } else comparator.reversed().thenByDescending { it.id }
        return rows.sortedWith(sorted)
    }

    private companion object {
        const val DEFAULT_PAGE = 25
        const val MAX_PAGE = 200
        const val DEFAULT_DAYS = 30L
        /**
         * Orders listed here default to ascending in arranged when no direction is given.
         */
        val TEXT_ORDERS = setOf(
            SessionFlagOrder.WORKSPACE,
            SessionFlagOrder.AGENT,
            SessionFlagOrder.TYPE,
            SessionFlagOrder.NOTE,
            SessionFlagOrder.STATE,
            SessionFlagOrder.CLEARED_BY,
        )
    }
}
