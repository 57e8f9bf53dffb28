package io.telrarel.orknux.server.errors

import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.usage.UsageReportAPI
import io.telrarel.orknux.server.usage.UsageReportFilter
import io.telrarel.orknux.server.workspace.WorkspaceRepository
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.stereotype.Controller
import org.springframework.transaction.annotation.Transactional

// `errorReport` GraphQL query: the persisted ErrorRecords for the usage filter's period and workspace, as a
// paginated table, grouped tiles, by-source counts, a per-day error trend and the top failing subjects.
// Admin-only.
@Controller
class ErrorReportAPI(
    private val access: WorkspaceAccess,
    private val records: ErrorRecordRepository,
    private val workspaces: WorkspaceRepository,
) {

    @QueryMapping
    @Transactional(readOnly = true)
    fun errorReport(
        @Argument filter: UsageReportFilter?,
        @Argument source: ErrorSource?,
        @Argument page: Int?,
        @Argument size: Int?,
        @Argument order: ErrorOrder?,
        @Argument ascending: Boolean?,
    ): ErrorReportView {
        // The admin check runs before any read.
        access.requireAdmin()
        val period = UsageReportAPI.Period.of(filter)

        // All rows for the period (after workspace/source/search); the table page is sorted and cut from this
        // list in memory (see `ordered`).
        val all = records.findAll(matching(period, filter, source))
        // Workspaces that are not found have no entry here, so their rows get a null name and are
        // left out of a subject's workspace list.
        val names = workspaces.findAllById(all.map { it.workspaceId }.toSet()).associate { requireNotNull(it.id) to it.name }
        // Missing size gives 25. Zero or negative sizes become 1, and anything above 200 becomes
        // 200.
        val pageSize = (size ?: DEFAULT_PAGE).coerceIn(1, MAX_PAGE)
        // A negative page is treated as page 0. For example, page 2 with size 25 skips the first
        // 50 rows.
        val from = (page ?: 0).coerceAtLeast(0) * pageSize
        val rows = all.sortedWith(ordered(order ?: ErrorOrder.AT, ascending ?: false, names)).drop(from).take(pageSize)

        // Top failures: rows grouped by (source, subject), ranked by frequency then name; `workspaces` = the
        // alphabetically-sorted workspace names the failing subject hit within the period.
        val top = all.groupBy { it.source to it.subject }
            .map { (key, group) ->
                ErrorSubjectView(
                    source = key.first,
                    subject = key.second,
                    count = group.size,
                    last = group.maxOf { it.at }.format(ISO),
                    workspaces = group.mapNotNull { names[it.workspaceId] }
                        .distinct().sortedBy { it.lowercase() },
                )
            }
            .sortedWith(compareByDescending<ErrorSubjectView> { it.count }.thenBy { it.subject.lowercase() })
            .take(TOP_SUBJECTS)

        // Per-day trend on the server's default time zone, every day of [from, to) zero-filled.
        val zone = ZoneId.systemDefault()
        // This uses the same zone as firstDay and lastDay so the map keys match the days of the
        // series. Days with no rows fall back to zero counts.
        val byDay = all.groupBy { it.at.atZoneSameInstant(zone).toLocalDate() }
        val firstDay = period.from.atZoneSameInstant(zone).toLocalDate()
        // The period end is exclusive. If `to` is midnight of day 8, the last day is day 7, so a
        // period from midnight of day 1 gives 7 entries.
        val lastDay = period.to.atZoneSameInstant(zone).toLocalDate().minusDays(1)
        val byDaySeries = generateSequence(firstDay) { it.plusDays(1) }
            .takeWhile { !it.isAfter(lastDay) }
            .map { day ->
                val entries = byDay[day].orEmpty()
                ErrorDayView(
                    day = day.toString(),
                    runs = entries.count { it.source == ErrorSource.RUN },
                    agents = entries.count { it.source == ErrorSource.AGENT },
                    models = entries.count { it.source == ErrorSource.MODEL },
                )
            }
            .toList()

        val bySource = ErrorSource.entries.map {
            // Each tile passes its own source instead of the `source` argument, so the tiles cover
            // all sources even when the table is filtered to one. Each tile is a separate count
            // query.
            ErrorCountView(source = it, count = records.count(matching(period, filter, it)).toInt())
        }

        return ErrorReportView(
            counts = bySource,
            days = byDaySeries,
            often = top,
            total = all.size,
            rows = rows.map {
                ErrorRecordView(
                    id = it.id!!,
                    at = it.at.format(ISO),
                    workspaceId = it.workspaceId,
                    workspaceName = names[it.workspaceId],
                    source = it.source,
                    subject = it.subject,
                    executionId = it.executionId,
                    sessionId = it.sessionId,
                    message = it.message,
                )
            },
        )
    }

    // Sort of the errors table, case-insensitive for the text columns, with newest first (time, then id) as the
    // tiebreak for equal keys. Under the workspace order, rows whose workspace has no name always go last.
    private fun ordered(order: ErrorOrder, ascending: Boolean, names: Map<Long, String>): Comparator<ErrorRecord> {
        val text = String.CASE_INSENSITIVE_ORDER
        val column: Comparator<ErrorRecord> = when (order) {
            // The id breaks ties between equal timestamps, so the order stays fixed when the
            // comparator is reversed.
            ErrorOrder.AT -> compareBy({ it.at }, { it.id })
            // This uses the enum's declaration order.
            ErrorOrder.SOURCE -> compareBy { it.source }
            ErrorOrder.SUBJECT -> compareBy(text) { it.subject }
            ErrorOrder.MESSAGE -> compareBy(text) { it.message }
            ErrorOrder.WORKSPACE -> compareBy(nullsLast(text)) { names[it.workspaceId] }
        }
        val turned = if (ascending) column else column.reversed()
        // Reversing a nullsLast comparator would move unnamed workspaces to the front, so this
        // null check runs before the turned column and keeps them last in both directions.
        val removedLast =
            if (order == ErrorOrder.WORKSPACE) compareBy<ErrorRecord> { names[it.workspaceId] == null } else null
        val newest = compareByDescending<ErrorRecord> { it.at }.thenByDescending { it.id }
        // The newest-first tiebreak is added after the turn, so equal keys stay newest first even
        // when the column is ascending.
        return (removedLast?.then(turned) ?: turned).then(newest)
    }

    private fun matching(period: UsageReportAPI.Period, f: UsageReportFilter?, source: ErrorSource?) =
        errorFilter(period.from, period.to, f?.workspaceId, source, f?.search)

    private companion object {
        const val DEFAULT_PAGE = 25
        const val MAX_PAGE = 200
        const val TOP_SUBJECTS = 5
        val ISO: DateTimeFormatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME
    }
}
