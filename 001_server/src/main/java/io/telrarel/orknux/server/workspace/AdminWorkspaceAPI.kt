/*
 * Serves the GraphQL query and mutation for a workspace's admin-workspace settings, and both start
 * with an administrator check. The query loads the workspace and its settings row, substitutes a
 * default row when none exists, and renders a view. The mutation validates the input, snapshots
 * the old settings, overwrites the workspace flag and the settings row, and saves both. It then
 * compares the new values with the snapshot and writes one audit entry for each aspect that
 * changed. Switching the admin workspace on is refused while any non-administering role or admin
 * user can open the workspace.
 */
package io.telrarel.orknux.server.workspace

import io.telrarel.orknux.server.security.Role
import io.telrarel.orknux.server.security.RoleRepository
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.user.AppUserRepository
import io.telrarel.orknux.server.user.resolvedRoleIds
import java.time.OffsetDateTime
import org.springframework.data.repository.findByIdOrNull
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Controller
import org.springframework.transaction.annotation.Transactional

/**
 * Reads and changes the admin workspace settings of a workspace.
 *
 * Every change is recorded in the workspace audit trail, together with who made it.
 *
 * Administrators only.
 */
@Controller
class AdminWorkspaceAPI(
    private val workspaces: WorkspaceRepository,
    private val settings: AdminWorkspaceRepository,
    private val adminUsers: WorkspaceAdminUserRepository,
    private val users: AppUserRepository,
    private val roles: RoleRepository,
    private val access: WorkspaceAccess,
    private val audit: WorkspaceAuditRecorder,
) {

    @QueryMapping
    @Transactional(readOnly = true)
    fun adminWorkspace(@Argument workspaceId: Long): AdminWorkspaceView {
        access.requireAdmin()
        val workspace = workspaces.findByIdOrNull(workspaceId)
            ?: throw WorkspaceNotFoundException(workspaceId)
        // No settings row yet: fall back to the defaults.
        val row = settings.findByIdOrNull(workspaceId) ?: AdminWorkspace(workspaceId = workspaceId)
        // The default row is only used for the view and is never saved here.
        return workspace.view(row)
    }

    @MutationMapping
    @Transactional
    fun setAdminWorkspace(
        @Argument workspaceId: Long,
        @Argument input: AdminWorkspaceInput,
    ): AdminWorkspaceView {
        access.requireAdmin()
        val workspace = workspaces.findByIdOrNull(workspaceId)
            ?: throw WorkspaceNotFoundException(workspaceId)

        // Switching it on requires that only administrators can open the workspace.
        if (input.enabled) requireOnlyAdministrators(workspace)

        // Duplicate ids are dropped before lookup, so input [3, 3, 7] looks up 3 and 7 once each.
        // Any unknown id throws before any field is changed.
        val reach = input.reach.distinct().map { id ->
            workspaces.findByIdOrNull(id) ?: throw AdminWorkspaceReachUnknownException(id)
        }

        val row = settings.findByIdOrNull(workspaceId) ?: AdminWorkspace(workspaceId = workspaceId)
        val wasOn = workspace.adminWorkspace
        // Taken before the overwrite below, with copied sets, so the audit comparisons further
        // down see the old values.
        val was = Snapshot(row.reachAll, row.reach.toSet(), row.scopes.toSet(), row.tools.toSet())

        workspace.adminWorkspace = input.enabled
        row.reachAll = input.reachAll
        // Entities without an id are silently left out of the stored reach.
        row.reach = reach.mapNotNull { it.id }.toMutableSet()
        row.scopes = input.scopes.toMutableSet()
        row.tools = input.tools.toMutableSet()
        // Who changed the settings, and when.
        row.updatedAt = OffsetDateTime.now()
        row.updatedBy = currentUser()
        settings.save(row)
        workspaces.save(workspace)

        // Only a change of the on/off flag is audited, so saving the same value again writes no
        // entry.
        if (wasOn != input.enabled) audit.record(
            workspaceId, WorkspaceAuditCategory.WORKSPACE,
            if (input.enabled) "Admin workspace switched on"
            else "Admin workspace switched off",
        )
        // The reach list only matters while reachAll is off. If reachAll stays true and the list
        // changes from {1} to {2}, no entry is written.
        if (was.reachAll != row.reachAll || (!row.reachAll && was.reach != row.reach)) audit.record(
            workspaceId, WorkspaceAuditCategory.WORKSPACE, when {
                row.reachAll -> "Admin workspace reaches every workspace"
                // This checks the resolved input list, which matches the stored reach whenever
                // every entity has an id.
                reach.isEmpty() -> "Admin workspace reaches no workspace"
                else -> "Admin workspace reaches ${reach.map { it.name }.sorted().joinToString(", ")}"
            },
        )
        // Walks every scope in enum order and writes one entry per scope whose membership differs
        // from the snapshot.
        AdminWorkspaceScope.entries.forEach { scope ->
            val on = scope in row.scopes
            if (on != scope in was.scopes) audit.record(
                workspaceId, WorkspaceAuditCategory.WORKSPACE,
                "Admin workspace ${if (on) "may read" else "may no longer read"} ${scope.kind} in other workspaces",
            )
        }
        // Each tool gets its own audit entry.
        AdminWorkspaceTool.entries.forEach { tool ->
            val on = tool in row.tools
            if (on != tool in was.tools) audit.record(
                workspaceId, WorkspaceAuditCategory.WORKSPACE,
                "Admin workspace tool ${tool.toolName} switched ${if (on) "on" else "off"}",
            )
        }

        return workspace.view(row)
    }

    private data class Snapshot(
        val reachAll: Boolean,
        val reach: Set<Long>,
        val scopes: Set<AdminWorkspaceScope>,
        val tools: Set<AdminWorkspaceTool>,
    )

    /**
     * Throws unless everyone who could open the workspace is an administrator.
     *
     * Two ways in are checked: the roles of the workspace, and the workspace's admin
     * users, who count as administrators through their own flag or through a role
     * that administers.
     */
    private fun requireOnlyAdministrators(workspace: Workspace) {
        /**
         * Any role, plain or admin, that does not administer counts as a way in. Names are
         * deduplicated and sorted for the exception message.
         */
        val openingRoles = (workspace.roles + workspace.adminRoles)
            .filterNot(Role::administers)
            .map(Role::name)
            .distinct()
            .sorted()

        /**
         * All roles are loaded once, so each user's resolved role ids can be checked by map
         * lookup.
         */
        val rolesById = roles.findAll().associateBy { it.id }
        /**
         * An admin user is kept as a way in unless their user record is found and qualifies as
         * administrator. A username with no user record is therefore kept.
         */
        val openingPeople = adminUsers.findAllByIdWorkspaceId(requireNotNull(workspace.id))
            .map { it.id.username }
            .filterNot { username ->
                users.findByUsername(username)?.let { user ->
                    user.resolvedAdmin || user.roles.any { it.administers } ||
                        user.resolvedRoleIds().any { rolesById[it]?.administers == true }
                } ?: false
            }
            .sorted()

        /**
         * Only when both lists are empty does enabling go ahead; otherwise the exception names
         * every offending role and person.
         */
        if (openingRoles.isEmpty() && openingPeople.isEmpty()) return
        throw AdminWorkspaceOpenToOthersException(workspace.name, openingRoles, openingPeople)
    }

    /**
     * Reach is sorted, and scopes and tools follow enum declaration order, so the output does not
     * depend on set iteration order.
     */
    private fun Workspace.view(row: AdminWorkspace) = AdminWorkspaceView(
        workspaceId = requireNotNull(id),
        enabled = adminWorkspace,
        reachAll = row.reachAll,
        reach = row.reach.sorted(),
        scopes = AdminWorkspaceScope.entries.filter { it in row.scopes },
        tools = AdminWorkspaceTool.entries.filter { it in row.tools },
    )

    /**
     * With no authentication in the security context, changes are attributed to "system".
     */
    private fun currentUser(): String =
        SecurityContextHolder.getContext().authentication?.name ?: "system"
}
