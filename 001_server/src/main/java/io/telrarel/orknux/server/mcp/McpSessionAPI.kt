/*
 * Serves two GraphQL queries that page through recorded MCP client sessions and their calls, each
 * checking access for the workspace in scope before reading. Both start from a workspace filter,
 * add optional narrowing, and are wrapped by ordered. ordered adds the chosen sort key and then id
 * descending, but only on non-count queries, so one specification yields both the page and its
 * totals. Sort keys held on another entity are read through correlated subqueries instead of
 * joins. After the page loads, workspace names and, for calls, the owning sessions are each
 * fetched in one batch to build the views.
 */
package io.telrarel.orknux.server.mcp

import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.workspace.Workspace
import io.telrarel.orknux.server.workspace.WorkspaceRepository

import jakarta.persistence.criteria.CriteriaBuilder
import jakarta.persistence.criteria.CriteriaQuery
import jakarta.persistence.criteria.Expression
import jakarta.persistence.criteria.Root

import java.time.OffsetDateTime

import org.springframework.data.domain.PageRequest
import org.springframework.data.jpa.domain.Specification
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.stereotype.Controller

/**
 * Reads the recorded MCP client sessions and their calls.
 * Workspace-scoped reads need Administer; with no workspace given, only an app-admin
 * reads across all of them.
 */
@Controller
class McpSessionAPI(
    private val sessions: McpClientSessionRepository,
    private val calls: McpCallRepository,
    private val recorder: McpSessions,
    private val workspaces: WorkspaceRepository,
    private val access: WorkspaceAccess,
) {
    @QueryMapping
    fun mcpSessions(
        @Argument workspaceId: Long?,
        @Argument connectedOnly: Boolean?,
        @Argument page: Int?,
        @Argument size: Int?,
        @Argument order: McpSessionOrder?,
        @Argument ascending: Boolean?,
    ): McpSessionPage {
        // Access is checked before any repository read, so a refused caller causes no queries.
        allowed(workspaceId)
        val now = OffsetDateTime.now()
        // For example, at 12:30 with connectedMinutes of 10, since is 12:20, so an unended session
        // last seen at 12:25 counts as connected and one last seen at 12:15 does not.
        val since = now.minusMinutes(recorder.connectedMinutes())
        val scope = inWorkspace<McpClientSession>(workspaceId)
        // This spec both filters the page when connectedOnly is true and is counted on its own for
        // connectedCount, so that count ignores connectedOnly, paging and sort.
        val connected = scope.and { root, _, cb ->
            cb.and(
                cb.isNull(root.get<OffsetDateTime>("endedAt")),
                cb.greaterThan(root.get<OffsetDateTime>("lastSeenAt"), since),
            )
        }
        val key = order ?: McpSessionOrder.LAST_SEEN
        // Most recently seen and busiest first by default; the others ascend.
        val ascending = ascending ?: (key != McpSessionOrder.LAST_SEEN && key != McpSessionOrder.CALLS)
        // The page index defaults to 0. The size defaults to DEFAULT_SIZE and is clamped to
        // 1..MOST, so 0 becomes 1 and 500 becomes 200.
        val found = sessions.findAll(
            ordered(
                scope.let { if (connectedOnly == true) connected else it },
                ascending,
                { root, query, cb ->
                    when (key) {
                        // Connected 0, not seen lately 1, ended 2.
                        McpSessionOrder.STATUS ->
                            listOf(
                                cb.selectCase<Int>()
                                    .`when`(cb.isNotNull(root.get<OffsetDateTime>("endedAt")), 2)
                                    .`when`(cb.greaterThan(root.get<OffsetDateTime>("lastSeenAt"), since), 0)
                                    .otherwise(1),
                            )

                        // A null clientName is coalesced to an empty string, so nameless clients
                        // sort as the empty name rather than wherever the database puts nulls.
                        // clientVersion breaks ties.
                        McpSessionOrder.CLIENT -> listOf(
                            cb.lower(cb.coalesce(root.get<String>("clientName"), "")),
                            root.get<Any>("clientVersion"),
                        )
                        // Usernames are lowercased so letter case does not split the order.
                        // tokenName breaks ties.
                        McpSessionOrder.PERSON -> listOf(cb.lower(root.get<String>("username")), root.get<Any>("tokenName"))
                        McpSessionOrder.ADDRESS -> listOf(root.get<Any>("ipAddress"))
                        McpSessionOrder.WORKSPACE -> listOf(workspaceName(root, query, cb))
                        McpSessionOrder.LAST_SEEN -> listOf(root.get<Any>("lastSeenAt"))
                        McpSessionOrder.CALLS -> listOf(root.get<Any>("calls"))
                    }
                },
            ),
            PageRequest.of(page ?: 0, (size ?: DEFAULT_SIZE).coerceIn(1, MOST)),
        )
        // Names for every workspace on the page are loaded in one query, and a session whose
        // workspace row is missing gets a null name.
        val names = namesOf(found.content.map { it.workspaceId })
        return McpSessionPage(
            content = found.content.map { McpSessionView.of(it, names[it.workspaceId], recorder.connected(it, now)) },
            page = found.number,
            size = found.size,
            totalElements = found.totalElements.toInt(),
            totalPages = found.totalPages,
            connectedCount = sessions.count(connected).toInt(),
        )
    }

    @QueryMapping
    fun mcpCalls(
        @Argument workspaceId: Long?,
        @Argument sessionId: Long?,
        @Argument failedOnly: Boolean?,
        @Argument page: Int?,
        @Argument size: Int?,
        @Argument order: McpCallOrder?,
        @Argument ascending: Boolean?,
    ): McpCallPage {
        // An unknown sessionId gives a null session, so the scope then rests on workspaceId alone.
        // If both are null, app-admin is required.
        val session = sessionId?.let { sessions.findById(it).orElse(null) }
        // With no workspaceId given, the session's own workspace becomes the scope, so that
        // workspace's administrators can read its calls without naming it.
        val scope = workspaceId ?: session?.workspaceId
        allowed(scope)
        // A session from another workspace is not the workspace's to read.
        if (session != null && workspaceId != null && session.workspaceId != workspaceId) {
            // The empty page echoes the requested page and size as given, without the clamping
            // applied elsewhere.
            return McpCallPage(emptyList(), page ?: 0, size ?: DEFAULT_SIZE, 0, 0)
        }

        var where = inWorkspace<McpCall>(scope)
        // The id filter applies even when no session row was found for it.
        if (sessionId != null) {
            where = where.and { root, _, cb -> cb.equal(root.get<Any>("sessionId"), sessionId) }
        }
        if (failedOnly == true) {
            where = where.and { root, _, cb -> cb.isTrue(root.get<Boolean>("failed")) }
        }
        val key = order ?: McpCallOrder.AT
        val found = calls.findAll(
            ordered(
                where,
                // Newest, slowest and failed first by default; the others ascend.
                ascending
                    ?: (key != McpCallOrder.AT && key != McpCallOrder.DURATION && key != McpCallOrder.RESULT),
                { root, query, cb ->
                    when (key) {
                        McpCallOrder.AT -> listOf(root.get<Any>("at"))
                        // The tool name is used, falling back to method when tool is null,
                        // lowercased so both sort together.
                        McpCallOrder.CALLED -> listOf(
                            cb.lower(cb.coalesce(root.get<String>("tool"), root.get<String>("method"))),
                        )
                        McpCallOrder.PERSON -> listOf(ofSession(root, query, cb, "username"))
                        McpCallOrder.ADDRESS -> listOf(ofSession(root, query, cb, "ipAddress"))
                        McpCallOrder.WORKSPACE -> listOf(workspaceName(root, query, cb))
                        // Sorted descending by default, true precedes false, which puts failed
                        // calls first.
                        McpCallOrder.RESULT -> listOf(root.get<Any>("failed"))
                        McpCallOrder.DURATION -> listOf(root.get<Any>("durationMs"))
                    }
                },
            ),
            PageRequest.of(page ?: 0, (size ?: DEFAULT_SIZE).coerceIn(1, MOST)),
        )

        // Owning sessions are fetched once for the distinct session ids on the page. A call whose
        // session row is gone gets a null owner.
        val owners = sessions.findAllById(found.content.map { it.sessionId }.toSet()).associateBy { it.id }
        val names = namesOf(found.content.map { it.workspaceId })
        return McpCallPage(
            content = found.content.map { McpCallView.of(it, owners[it.sessionId], names[it.workspaceId]) },
            page = found.number,
            size = found.size,
            totalElements = found.totalElements.toInt(),
            totalPages = found.totalPages,
        )
    }

    /** Needs the workspace's Administer; no workspace means across them all, app-admin only. */
    private fun allowed(workspaceId: Long?) {
        if (workspaceId == null) access.requireAdmin() else access.requireAdministers(workspaceId)
    }

    /**
     * A null workspace yields an always-true conjunction, so every row is in scope.
     */
    private fun <T : Any> inWorkspace(workspaceId: Long?): Specification<T> = Specification { root, _, builder ->
        if (workspaceId == null) builder.conjunction() else builder.equal(root.get<Any>("workspaceId"), workspaceId)
    }

    /** Adds the ordering by [keys], then by id descending, to [where]. */
    private fun <T : Any> ordered(
        where: Specification<T>,
        ascending: Boolean,
        keys: (Root<T>, CriteriaQuery<*>, CriteriaBuilder) -> List<Expression<*>>,
    ): Specification<T> = Specification { root, query, builder ->
        // A count query takes no ordering.
        if (query.resultType != Long::class.javaObjectType) {
            // Id descending is always appended, whatever the direction, so rows tied on the keys
            // keep a fixed order across pages. The keys lambda runs each time a non-count query is
            // built.
            val orders = keys(root, query, builder).map { if (ascending) builder.asc(it) else builder.desc(it) }
            query.orderBy(orders + builder.desc(root.get<Any>("id")))
        }
        where.toPredicate(root, query, builder)
    }

    /**
     * The correlated subquery returns the lowercased name of the workspace whose id equals the
     * row's workspaceId, or null when none matches, and it can sort without joining Workspace.
     */
    private fun <T : Any> workspaceName(root: Root<T>, query: CriteriaQuery<*>, builder: CriteriaBuilder): Expression<String> {
        val name = query.subquery(String::class.java)
        val workspace = name.from(Workspace::class.java)
        return name.select(builder.lower(workspace.get<String>("name")))
            .where(builder.equal(workspace.get<Any>("id"), root.get<Any>("workspaceId")))
    }

    /**
     * Works like workspaceName, but reads the given field, lowercased, from the call's session
     * row.
     */
    private fun ofSession(
        root: Root<McpCall>,
        query: CriteriaQuery<*>,
        builder: CriteriaBuilder,
        field: String,
    ): Expression<String> {
        val held = query.subquery(String::class.java)
        val session = held.from(McpClientSession::class.java)
        return held.select(builder.lower(session.get<String>(field)))
            .where(builder.equal(session.get<Any>("id"), root.get<Any>("sessionId")))
    }

    /**
     * Ids are de-duplicated before the lookup. Each loaded workspace must carry an id, or
     * requireNotNull throws.
     */
    private fun namesOf(ids: Collection<Long>): Map<Long, String> =
        workspaces.findAllById(ids.toSet()).associate { requireNotNull(it.id) to it.name }

    private companion object {
        /**
         * Used when the caller gives no size, including in the empty mcpCalls page.
         */
        const val DEFAULT_SIZE = 25
        /**
         * The largest page size accepted; any larger request is cut to this.
         */
        const val MOST = 200
    }
}
