/*
 * Serves admin-only GraphQL queries that report per-person LLM token usage and cost from
 * `PersonUsage` rows, plus a mutation that turns usage tracking on or off. Every query and
 * mutation first calls `access.requireAdmin`. The report queries turn the filter into a `Period`
 * and then into a JPQL WHERE clause through `conditions`, and run it through the shared `query`
 * helper. They aggregate, sort and page the results in memory. `usageReport` lists totals per
 * person, `usagePersonSessions` shows one person's share of each session they took part in, and
 * `usageSeries` gives one bucket per day.
 */
package io.telrarel.orknux.server.usage

import io.telrarel.orknux.connector.connection.WorkspaceConnectionRepository
import io.telrarel.orknux.server.attachment.InstallationSettings
import io.telrarel.orknux.server.llm.LlmSessionRepository
import io.telrarel.orknux.server.model.usageDay
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import io.telrarel.orknux.server.workspace.WorkspaceRepository
import jakarta.persistence.EntityManager
import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Controller
import org.springframework.transaction.annotation.Transactional

/**
 * Reads what people cost from the `PersonUsage` records. The report shows the
 * last 30 days by default and can be given any other span.
 */
@Controller
class UsageReportAPI(
    private val settings: InstallationSettings,
    private val access: WorkspaceAccess,
    private val audit: WorkspaceAuditRecorder,
    private val entities: EntityManager,
    private val sessions: LlmSessionRepository,
    private val workspaces: WorkspaceRepository,
    private val connections: WorkspaceConnectionRepository,
    private val tracking: UsageTracking,
) {

    @QueryMapping
    fun usageTracking(): UsageTrackingView {
        access.requireAdmin()
        return trackingView()
    }

    /**
     * Stores the new setting under the authenticated user's name, or "system" when there is no
     * authentication, then writes an audit entry under the WORKSPACE category with null as its
     * first argument.
     */
    @MutationMapping
    fun setUsageTracking(@Argument enabled: Boolean): UsageTrackingView {
        access.requireAdmin()
        settings.setUsageTracking(enabled, SecurityContextHolder.getContext().authentication?.name ?: "system")
        audit.record(
            null, WorkspaceAuditCategory.WORKSPACE,
            if (enabled) "Usage tracking turned on" else "Usage tracking turned off",
        )
        // Reads the settings back instead of echoing the argument, so the change time and author
        // come from what was stored.
        return trackingView()
    }

    @QueryMapping
    @Transactional(readOnly = true)
    fun usageReport(
        @Argument filter: UsageReportFilter?,
        @Argument page: Int?,
        @Argument size: Int?,
        @Argument order: String?,
        @Argument ascending: Boolean?,
    ): UsageReportView {
        access.requireAdmin()
        val period = Period.of(filter)
        // The search is applied in memory after aggregation, because it matches stored names as
        // well as keys.
        val people = people(period, filter).filter { matches(it, filter?.search) }
        val ranked = arranged(people, order, ascending)

        // For example, page 2 with the default size of 25 drops 50 rows and takes the next 25.
        val (at, take) = paging(page, size, DEFAULT_PEOPLE)
        // Connection names are fetched in one batch for every ranked person, not just the rows on
        // this page.
        val named = connections.findAllById(ranked.flatMap { it.connectionIds }.toSet()).associate { it.id to it.name }
        // All totals cover every person left after the search, not only the page shown; `people`
        // leaves out unattributed usage, which is summed separately as `unattributedTokens`.
        return UsageReportView(
            inputTokens = ranked.sumOf { it.input }.toDouble(),
            cachedInputTokens = ranked.sumOf { it.cached }.toDouble(),
            outputTokens = ranked.sumOf { it.output }.toDouble(),
            cost = costOf(ranked.fold(BigDecimal.ZERO) { sum, one -> sum.add(one.cost) }),
            partlyUnpriced = ranked.any { it.unpriced },
            people = ranked.count { it.source != PromptSource.NONE },
            sessions = if (filter?.search.isNullOrBlank()) sessionCount(period, filter) else sessionCountOf(period, filter, ranked),
            unattributedTokens = ranked.filter { it.source == PromptSource.NONE }.sumOf { it.input + it.output }.toDouble(),
            total = ranked.size,
            rows = ranked.drop(at * take).take(take).map {
                // The stored name is preferred; `nameNow` is asked only for shown rows that lack
                // one. The connection name becomes null when none of the row's connection ids
                // resolve.
                UsagePersonView(
                    key = it.key,
                    source = it.source,
                    personKey = it.personKey,
                    name = it.name ?: nameNow(it),
                    connectionName = it.connectionIds.mapNotNull { id -> named[id] }.distinct().joinToString(", ").ifEmpty { null },
                    sessions = it.sessions,
                    inputTokens = it.input.toDouble(),
                    cachedInputTokens = it.cached.toDouble(),
                    outputTokens = it.output.toDouble(),
                    cost = costOf(it.cost),
                    partlyUnpriced = it.unpriced,
                    lastActiveAt = it.lastAt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
                )
            },
        )
    }

    @QueryMapping
    @Transactional(readOnly = true)
    fun usagePersonSessions(
        @Argument person: String,
        @Argument filter: UsageReportFilter?,
        @Argument page: Int?,
        @Argument size: Int?,
        @Argument order: String?,
        @Argument ascending: Boolean?,
    ): UsagePersonSessionsView {
        access.requireAdmin()
        val period = Period.of(filter)
        // A person key that cannot be parsed gives an empty result rather than an error.
        val who = PersonKey.parse(person) ?: return UsagePersonSessionsView(0, emptyList())
        val (where, parameters) = conditions(period, filter)
        // A key that carries a connection is narrowed to that connection as well.
        val own = where + " AND u.source = :who AND u.personKey = :key " +
            if (who.connectionId == null) "" else "AND u.connectionId = :connection "
        val them = parameters + buildMap<String, Any> {
            put("who", who.source)
            put("key", who.personKey)
            who.connectionId?.let { put("connection", it) }
        }
        // Each row holds, per session, the session id, this person's tokens, cost, an unpriced
        // flag (1 or 0) and last activity. Session id 0 marks usage outside any session and is
        // excluded.
        val mine = query(
            "SELECT u.sessionId, SUM(u.inputTokens + u.outputTokens), SUM(u.cost), " +
                "MAX(CASE WHEN u.unpriced = true THEN 1 ELSE 0 END), MAX(u.at) " +
                "FROM PersonUsage u WHERE $own AND u.sessionId <> 0 GROUP BY u.sessionId",
            them,
        ).associateBy { it[0] as Long }
        if (mine.isEmpty()) return UsagePersonSessionsView(0, emptyList())

        // Tokens of each whole session, across everyone who took part in it.
        val all = mine.keys.toList()
        // Runs one query per IN_CHUNK ids, so 2500 sessions take three queries of 1000, 1000 and
        // 500. It uses the same period, workspace and source filter but counts everyone's tokens.
        val sessionTokens = all.chunked(IN_CHUNK).flatMap { ids ->
            query(
                "SELECT u.sessionId, SUM(u.inputTokens + u.outputTokens) " +
                    "FROM PersonUsage u WHERE $where AND u.sessionId IN :ids GROUP BY u.sessionId",
                parameters + ("ids" to ids),
            )
        }.associate { (it[0] as Long) to (it[1] as Number).toLong() }

        // The workspace of each session, read from its usage rows regardless of
        // the period, since the session itself may no longer exist.
        val workspaceOf = all.chunked(IN_CHUNK).flatMap { ids ->
            query(
                "SELECT u.sessionId, MAX(u.workspaceId) FROM PersonUsage u " +
                    "WHERE u.sessionId IN :ids GROUP BY u.sessionId",
                mapOf("ids" to ids),
            )
        }.associate { (it[0] as Long) to (it[1] as Long) }
        // Workspaces that no longer exist have no entry here, so their name comes out as null.
        val places = workspaces.findAllById(workspaceOf.values.toSet()).associate { it.id to it.name }
        val tokensIn: (Long) -> Long = { id -> (mine.getValue(id)[1] as Number).toLong() }

        // The SHARE key divides by the session total, floored at 1 to avoid dividing by zero; 300
        // of 1200 tokens gives 0.25. WORKSPACE sorts by lowercased name, and any other order sorts
        // by the person's tokens.
        val keyFn: (Long) -> Comparable<*>? = when (order?.uppercase()) {
            "SESSION" -> { id -> id }
            "WORKSPACE" -> { id -> workspaceOf[id]?.let { places[it] }?.lowercase() }
            "COST" -> { id -> mine.getValue(id)[2] as BigDecimal? }
            "SHARE" -> { id -> tokensIn(id).toDouble() / maxOf(sessionTokens[id] ?: 0L, 1L) }
            "LAST_ACTIVE" -> { id -> mine.getValue(id)[4] as OffsetDateTime? }
            else -> tokensIn
        }
        // Ties are broken by session id, so the order stays the same from one page to the next;
        // `reversed` reverses the tie-break as well.
        val comparator = compareBy<Long>(keyFn).thenBy { it }
        // Without an explicit direction, SESSION and WORKSPACE sort ascending and everything else,
        // including no order, sorts descending.
        val up = ascending ?: order?.uppercase().let { it == "SESSION" || it == "WORKSPACE" }
        val (at, take) = paging(page, size, DEFAULT_SESSIONS)
        val shown = all.sortedWith(if (up) comparator else comparator.reversed()).drop(at * take).take(take)
        // A page past the end still reports the full total, with no items.
        if (shown.isEmpty()) return UsagePersonSessionsView(all.size, emptyList())

        // Everybody in the shown sessions, to list who else took part.
        val everybody = query(
            "SELECT u.sessionId, u.source, u.personKey, MAX(u.personName), SUM(u.inputTokens + u.outputTokens) " +
                "FROM PersonUsage u WHERE $where AND u.sessionId IN :ids " +
                "GROUP BY u.sessionId, u.source, u.personKey",
            parameters + ("ids" to shown),
        ).groupBy { it[0] as Long }

        // Sessions that no longer exist are missing here, which leaves their title null.
        val held = sessions.findAllById(shown).associateBy { it.id }
        return UsagePersonSessionsView(
            total = all.size,
            items = shown.map { id ->
                val spent = mine.getValue(id)
                // Falls back to 0 when no workspace id was found for the session.
                val workspace = workspaceOf[id] ?: 0L
                // `others` leaves out the person by source and key only, orders the rest by their
                // tokens in the session, highest first, and removes duplicate labels so two people
                // with the same label appear once.
                UsageSessionShareView(
                    sessionId = id,
                    title = held[id]?.let { it.title ?: it.sessionKey },
                    workspaceId = workspace,
                    workspaceName = places[workspace],
                    tokens = tokensIn(id).toDouble(),
                    sessionTokens = (sessionTokens[id] ?: 0L).toDouble(),
                    cost = costOf((spent[2] as BigDecimal?) ?: BigDecimal.ZERO),
                    partlyUnpriced = (spent[3] as Number).toInt() == 1,
                    lastActiveAt = (spent[4] as OffsetDateTime?)?.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
                    others = everybody[id].orEmpty()
                        .filterNot { it[1] == who.source && it[2] == who.personKey }
                        .sortedByDescending { (it[4] as Number).toLong() }
                        .map { label(it[1] as PromptSource, it[2] as String, it[3] as String?) }
                        .distinct(),
                )
            },
        )
    }

    @QueryMapping
    @Transactional(readOnly = true)
    fun usageSeries(@Argument filter: UsageReportFilter?): List<UsageDayView> {
        access.requireAdmin()
        val period = Period.of(filter)
        // Days are counted in the server's default zone, the same zone `Period.of` uses.
        val zone = ZoneId.systemDefault()
        val (where, parameters) = conditions(period, filter)

        // A search narrows the series to the keys of the matching people.
        val only = filter?.search?.takeIf { it.isNotBlank() }?.let { search ->
            people(period, filter).filter { matches(it, search) }.map { it.source to it.personKey }.toSet()
        }

        // Every day of the period gets a bucket, the quiet ones included.
        val days = LinkedHashMap<LocalDate, DayTotal>()
        // Because `to` is the start of the day after the last one and the loop stops before its
        // date, a 30-day period gets exactly 30 buckets.
        var day = period.from.atZoneSameInstant(zone).toLocalDate()
        val last = period.to.atZoneSameInstant(zone).toLocalDate()
        while (day.isBefore(last)) {
            days[day] = DayTotal()
            day = day.plusDays(1)
        }
        if (only == null || only.isNotEmpty()) {
            // Loads every matching usage row and totals them in memory.
            query(
                "SELECT u.at, u.source, u.personKey, u.inputTokens, u.cachedInputTokens, " +
                    "u.outputTokens, u.cost, u.unpriced, u.sessionId FROM PersonUsage u WHERE $where",
                parameters,
            ).forEach { row ->
                if (only != null && (row[1] as PromptSource) to (row[2] as String) !in only) return@forEach
                // Rows whose local day has no bucket are skipped.
                val bucket = days[(row[0] as OffsetDateTime).atZoneSameInstant(zone).toLocalDate()] ?: return@forEach
                bucket.input += (row[3] as Number).toLong()
                bucket.cached += (row[4] as Number).toLong()
                bucket.output += (row[5] as Number).toLong()
                bucket.cost = bucket.cost.add((row[6] as BigDecimal?) ?: BigDecimal.ZERO)
                // A null unpriced value counts as false.
                bucket.unpriced = bucket.unpriced || (row[7] as? Boolean == true)
                // `calls` counts usage rows, while `sessions` collects distinct non-zero session
                // ids.
                bucket.calls++
                (row[8] as Number).toLong().takeIf { it != 0L }?.let { bucket.sessions.add(it) }
            }
        }
        // The LinkedHashMap keeps the days in calendar order.
        return days.map { (date, t) ->
            UsageDayView(
                day = date.toString(), inputTokens = t.input.toDouble(), cachedInputTokens = t.cached.toDouble(), outputTokens = t.output.toDouble(),
                cost = costOf(t.cost), partlyUnpriced = t.unpriced, sessions = t.sessions.size, calls = t.calls,
            )
        }
    }

    /**
     * Mutable totals for one day, filled in row by row while the series is built.
     */
    private class DayTotal(
        var input: Long = 0, var cached: Long = 0, var output: Long = 0,
        var cost: BigDecimal = BigDecimal.ZERO, var unpriced: Boolean = false,
        val sessions: MutableSet<Long> = mutableSetOf(), var calls: Int = 0,
    )

    /**
     * Totals for one source and person key across the period. Connection ids are filled in only
     * for Slack people.
     */
    internal data class PersonTotal(
        val source: PromptSource,
        val connectionIds: List<Long>,
        val personKey: String,
        val name: String?,
        val sessions: Int,
        val input: Long,
        val cached: Long,
        val output: Long,
        val cost: BigDecimal,
        val unpriced: Boolean,
        val lastAt: OffsetDateTime,
    ) {
        /**
         * Built with a null connection id, so the key handed back to `usagePersonSessions` does
         * not narrow by connection.
         */
        val key: String get() = PersonKey(source, null, personKey).toString()
    }

    /** The reported span, from the start of the first day to the start of the day after the last. */
    internal data class Period(val from: OffsetDateTime, val to: OffsetDateTime) {
        companion object {
            /**
             * Without bounds, the period ends today and starts 29 days earlier, which is 30 days
             * inclusive. It runs from midnight of the first day to midnight after the last.
             */
            fun of(filter: UsageReportFilter?): Period {
                val zone = ZoneId.systemDefault()
                val to = usageDay(filter?.to, "to") ?: LocalDate.now(zone)
                val from = usageDay(filter?.from, "from") ?: to.minusDays(29)
                return Period(
                    from.atStartOfDay(zone).toOffsetDateTime(),
                    to.plusDays(1).atStartOfDay(zone).toOffsetDateTime(),
                )
            }
        }
    }

    private fun people(period: Period, filter: UsageReportFilter?): List<PersonTotal> {
        val (where, parameters) = conditions(period, filter)
        // The connection is a column, not part of the key, so one Slack UID is a
        // single row whether it arrived over two connections or one.
        val through = query(
            "SELECT DISTINCT u.personKey, u.connectionId FROM PersonUsage u WHERE $where " +
                "AND u.connectionId IS NOT NULL",
            parameters,
        ).groupBy({ it[0] as String }, { it[1] as Long })
        // Row fields: source, key, name, distinct non-zero sessions, input, cached and output
        // tokens, cost, unpriced flag, last activity. The rows are sorted by total tokens, highest
        // first, before `arranged` sorts them again.
        return query(
            "SELECT u.source, u.personKey, MAX(u.personName), " +
                "COUNT(DISTINCT CASE WHEN u.sessionId <> 0 THEN u.sessionId END), " +
                "SUM(u.inputTokens), SUM(u.cachedInputTokens), SUM(u.outputTokens), SUM(u.cost), " +
                "MAX(CASE WHEN u.unpriced = true THEN 1 ELSE 0 END), MAX(u.at) FROM PersonUsage u " +
                "WHERE $where GROUP BY u.source, u.personKey",
            parameters,
        ).map {
            val source = it[0] as PromptSource
            val external = it[1] as String
            PersonTotal(
                source,
                if (source == PromptSource.SLACK) through[external].orEmpty().sorted() else emptyList(),
                external,
                it[2] as String?,
                (it[3] as Number).toInt(),
                (it[4] as Number).toLong(),
                (it[5] as Number).toLong(),
                (it[6] as Number).toLong(),
                (it[7] as BigDecimal?) ?: BigDecimal.ZERO,
                (it[8] as Number).toInt() == 1,
                it[9] as OffsetDateTime,
            )
        }.sortedByDescending { it.input + it.output }
    }

    /** Asks each of the person's Slack connections in turn for a current name. */
    private fun nameNow(person: PersonTotal): String? =
        if (person.source != PromptSource.SLACK) null
        else person.connectionIds.firstNotNullOfOrNull { tracking.slackName(it, person.personKey, true) }

    /**
     * Matches the search against the person's name and key; unattributed usage
     * matches "unattributed".
     */
    private fun matches(person: PersonTotal, search: String?): Boolean {
        // An empty or blank search matches everyone.
        val looking = search?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: return true
        // Name and key are joined with a space, so the search looks at both. Unattributed usage
        // matches only the word "unattributed".
        val called = if (person.source == PromptSource.NONE) "unattributed"
        else listOfNotNull(person.name, person.personKey).joinToString(" ")
        return called.lowercase().contains(looking)
    }

    /** Sorts in memory; null keys sort first. */
    private fun arranged(people: List<PersonTotal>, order: String?, ascending: Boolean?): List<PersonTotal> {
        val key: (PersonTotal) -> Comparable<*>? = when (order?.uppercase()) {
            "INPUT" -> { p -> p.input }
            "CACHED" -> { p -> p.cached }
            "OUTPUT" -> { p -> p.output }
            "COST" -> { p -> p.cost }
            "SESSIONS" -> { p -> p.sessions }
            "SOURCE" -> { p -> p.source.name }
            "NAME" -> { p -> if (p.source == PromptSource.NONE) "\uFFFF" else (p.name ?: p.personKey).lowercase() }
            "LAST_ACTIVE" -> { p -> p.lastAt }
            else -> { p -> p.input + p.output }
        }
        val comparator = compareBy<PersonTotal>(key)
        // NAME and SOURCE default to ascending; every other order, including none, defaults to
        // descending.
        val up = ascending ?: order?.uppercase().let { it == "NAME" || it == "SOURCE" }
        return people.sortedWith(if (up) comparator else comparator.reversed())
    }

    private fun sessionCount(period: Period, filter: UsageReportFilter?): Int {
        val (where, parameters) = conditions(period, filter)
        // `single = true` is needed because the count comes back as a bare value, not an array.
        return query(
            "SELECT COUNT(DISTINCT u.sessionId) FROM PersonUsage u WHERE $where AND u.sessionId <> 0",
            parameters,
            single = true,
        ).single()[0].let { (it as Number).toInt() }
    }

    /** Distinct sessions in the period that at least one of the given people took part in. */
    private fun sessionCountOf(period: Period, filter: UsageReportFilter?, among: List<PersonTotal>): Int {
        val (where, parameters) = conditions(period, filter)
        // Session rows are fetched per person and then filtered against the given keys in memory.
        val keys = among.map { it.source to it.personKey }.toSet()
        return query(
            "SELECT DISTINCT u.sessionId, u.source, u.personKey FROM PersonUsage u WHERE $where AND u.sessionId <> 0",
            parameters,
        ).filter { ((it[1] as PromptSource) to (it[2] as String)) in keys }.map { it[0] as Long }.distinct().size
    }

    /** The WHERE clause and its parameters for the period, workspace and source filters. */
    private fun conditions(period: Period, filter: UsageReportFilter?): Pair<String, Map<String, Any>> {
        val parameters = mutableMapOf<String, Any>("from" to period.from, "to" to period.to)
        val clauses = mutableListOf("u.at >= :from AND u.at < :to")
        filter?.workspaceId?.let {
            clauses.add("u.workspaceId = :workspace")
            parameters["workspace"] = it
        }
        filter?.source?.let {
            clauses.add("u.source = :source")
            parameters["source"] = it
        }
        return clauses.joinToString(" AND ") to parameters
    }

    // Single-column results come back as bare values and are wrapped into one-element rows.
    @Suppress("UNCHECKED_CAST")
    private fun query(jpql: String, parameters: Map<String, Any>, single: Boolean = false): List<Array<Any?>> {
        // An untyped query whose rows are cast to object arrays; named parameters are bound one by
        // one from the map.
        val asked = entities.createQuery(jpql)
        parameters.forEach { (name, value) -> asked.setParameter(name, value) }
        val rows = asked.resultList
        return if (single) rows.map { arrayOf(it) } else rows as List<Array<Any?>>
    }

    /** Page index and size, the size kept between 1 and [MAX_PAGE]. */
    private fun paging(page: Int?, size: Int?, fallback: Int): Pair<Int, Int> =
        (page ?: 0).coerceAtLeast(0) to (size ?: fallback).coerceIn(1, MAX_PAGE)

    /** A cost that is not above zero is reported as null. */
    private fun costOf(cost: BigDecimal): String? = cost.takeIf { it.signum() > 0 }?.stripTrailingZeros()?.toPlainString()

    /**
     * Turns one participant into a display label for the `others` list of `usagePersonSessions`.
     */
    private fun label(source: PromptSource, key: String, name: String?): String = when (source) {
        PromptSource.NONE -> "Unattributed"
        PromptSource.SLACK -> "${name ?: key} (Slack)"
        PromptSource.ORKNUX -> "${name ?: key} (Orknux)"
    }

    /**
     * A blank author is reported as null, and no change record leaves both the time and the author
     * null.
     */
    private fun trackingView(): UsageTrackingView {
        val since = settings.usageTrackingChanged()
        return UsageTrackingView(
            enabled = settings.usageTracking(),
            changedAt = since?.lastModifiedAt?.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
            changedBy = since?.lastModifiedBy?.takeIf { it.isNotBlank() },
        )
    }

    /**
     * Default page sizes for people and sessions, and the upper size limit used by `paging`.
     */
    private companion object {
        const val DEFAULT_PEOPLE = 25
        const val DEFAULT_SESSIONS = 5
        const val MAX_PAGE = 200

        /** Most session ids bound in one IN clause. */
        const val IN_CHUNK = 1000
    }
}
