package io.telrarel.orknux.server.workspace

import io.telrarel.orknux.server.security.WorkspaceAccess
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import org.springframework.data.jpa.domain.Specification
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.stereotype.Controller
import org.springframework.transaction.annotation.Transactional

/**
 * Reads the audit trail back: one workspace's for its admins, or the whole installation's
 * (workspace left out) for administrators.
 */
@Controller
class WorkspaceAuditAPI(
    private val events: WorkspaceAuditEventRepository,
    private val workspaces: WorkspaceRepository,
    private val access: WorkspaceAccess,
) {

    @QueryMapping
    @Transactional(readOnly = true)
    fun workspaceAudit(
        @Argument workspaceId: Long?,
        @Argument page: Int?,
        @Argument size: Int?,
        @Argument search: String?,
        @Argument category: WorkspaceAuditCategory?,
        @Argument actor: String?,
        @Argument days: Int?,
        @Argument order: String?,
        @Argument ascending: Boolean?,
    ): WorkspaceAuditPage {
        // With no workspace the whole installation's trail is read, so only administrators may; a
        // given workspace needs one of its admins.
        if (workspaceId == null) access.requireAdmin() else access.requireAdministers(workspaceId)
        var where = Specification.unrestricted<WorkspaceAuditEvent>()
        // Each filter given narrows the query further; a null filter is left out.
        workspaceId?.let { id -> where = where.and { root, _, cb -> cb.equal(root.get<Long>("workspaceId"), id) } }
        category?.let { wanted -> where = where.and { root, _, cb -> cb.equal(root.get<WorkspaceAuditCategory>("category"), wanted) } }
        // The actor must match in full, ignoring case; a blank one is ignored.
        actor?.trim()?.takeIf { it.isNotEmpty() }?.let { who ->
            where = where.and { root, _, cb -> cb.equal(cb.lower(root.get("actor")), who.lowercase()) }
        }
        // Matches the text anywhere in the message, ignoring case.
        search?.trim()?.takeIf { it.isNotEmpty() }?.let { text ->
            where = where.and { root, _, cb -> cb.like(cb.lower(root.get("message")), "%${text.lowercase()}%") }
        }
        // Zero or less sets no time limit; 7 keeps what happened in the 168 hours before now.
        days?.takeIf { it > 0 }?.let { back ->
            val since = OffsetDateTime.now().minusDays(back.toLong())
            where = where.and { root, _, cb -> cb.greaterThanOrEqualTo(root.get("occurredAt"), since) }
        }
        // Newest first when no order is asked for.
        val request = pageRequest(page, size, sortBy(order, ascending, COLUMNS, "OCCURRED_AT", fallbackAscending = false))
        val found = events.findAll(where, request)
        // One query for the whole page's workspace names. Lines of the installation itself, or of
        // a workspace no longer found, get a null name.
        val names = workspaces.findAllById(found.content.mapNotNull { it.workspaceId }.toSet()).associate { it.id to it.name }
        return WorkspaceAuditPage(
            content = found.content.map {
                WorkspaceAuditView(
                    id = requireNotNull(it.id),
                    workspaceId = it.workspaceId,
                    workspaceName = it.workspaceId?.let(names::get),
                    category = it.category,
                    message = it.message,
                    actor = it.actor,
                    automated = it.automated,
                    occurredAt = it.occurredAt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
                )
            },
            totalElements = found.totalElements,
            page = request.pageNumber,
            size = request.pageSize,
        )
    }

    private companion object {
        /**
         * The second column breaks ties, so equal actors or categories keep one order from page to
         * page.
         */
        val COLUMNS = mapOf(
            "OCCURRED_AT" to listOf("occurredAt", "id"),
            "ACTOR" to listOf("actor", "occurredAt"),
            "CATEGORY" to listOf("category", "occurredAt"),
        )
    }
}
