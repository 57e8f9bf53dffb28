package io.telrarel.orknux.server.workspace

import io.telrarel.orknux.server.security.Role
import io.telrarel.orknux.server.security.RoleRepository
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.user.AppUser
import io.telrarel.orknux.server.user.AppUserRepository
import io.telrarel.orknux.server.user.resolvedRoleIds
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Controller
import org.springframework.transaction.annotation.Transactional

/**
 * GraphQL API for listing the members of a workspace and managing their role and exclusion.
 * An unknown username is reported as a `WorkspaceMemberUnknownException`.
 */
@Controller
class WorkspaceMemberAPI(
    private val access: WorkspaceAccess,
    private val users: AppUserRepository,
    private val roles: RoleRepository,
    private val adminUsers: WorkspaceAdminUserRepository,
    private val audit: WorkspaceAuditRecorder,
    private val exclusions: WorkspaceExcludedUserRepository,
) {

    /**
     * Everyone who can use `workspaceId`, with their role (USER unless a workspace admin) and
     * whether that role is fixed (an administrator never loses it) — sorted case-insensitively
     * by display name, fixed admins above the rest.
     */
    @QueryMapping
    @Transactional(readOnly = true)
    fun workspaceMembers(@Argument workspaceId: Long): List<WorkspaceMemberView> {
        val workspace = access.requireAdministers(workspaceId)
        // A user is listed if they hold one of the workspace's roles, hold a role that administers,
        // are a site administrator, or have been excluded (so that they can be allowed back).
        val opening = openingRoles(workspace)
        val named = namedIn(workspaceId)
        val excluded = excludedFrom(workspaceId)
        // The role map is keyed by nullable id, matching what rolesOf looks up. Ids resolved by
        // resolvedRoleIds that have no match are dropped there.
        val known = roles.findAll().associateBy { it.id }
        // This loads every user and filters in memory, so the cost grows with the size of the user
        // table, not the workspace.
        return users.findAll()
            .filter { u ->
                u.username in excluded || u.resolvedAdmin ||
                    rolesOf(u, known).any { it.id in opening || it.administers }
            }
            .map { view(it, workspace, named, excluded, known) }
            .sortedWith(
                compareBy(
                    { !it.fixed },
                    { it.displayName.lowercase() },
                ),
            )
    }

    /**
     * Remove `username` from `workspaceId`. A fixed administrator (site administrator or holder of a
     * role that administers) cannot be removed; a user who holds none of the workspace's roles is
     * unknown to it. A named admin who is excluded also loses the named grant. A caller who excludes
     * themselves is refused if nobody else would still administer the workspace.
     */
    @MutationMapping
    @Transactional
    fun excludeWorkspaceMember(@Argument workspaceId: Long, @Argument username: String): WorkspaceMemberView {
        val workspace = access.requireAdministers(workspaceId)
        val user = users.findByUsername(username) ?: throw WorkspaceMemberUnknownException(username)
        val known = roles.findAll().associateBy { it.id }
        val held = rolesOf(user, known)

        // An administrator can never lose their access through exclusion.
        if (user.resolvedAdmin || held.any { it.administers }) throw WorkspaceMemberNotRemovableException(username)

        // Only someone who reaches the workspace through one of its roles can be excluded.
        val opening = openingRoles(workspace)
        // Holding any workspace role or admin role counts. Someone listed only because they were
        // excluded, but who holds none of these roles, is reported as unknown.
        if (held.none { it.id in opening }) {
            throw WorkspaceMemberUnknownException(username)
        }

        // Already excluded → nothing to write and no audit event. Checked before the last-administrator guard.
        val exclusionId = WorkspaceExcludedUserId(workspaceId, username)
        if (!exclusions.existsById(exclusionId)) {
            val by = SecurityContextHolder.getContext().authentication?.name ?: "system"
            // Only self-exclusion is checked against the last administrator; excluding someone
            // else never runs this test. The caller has already passed requireAdministers, so
            // without this a caller could leave the workspace with no one able to manage it.
            if (username == by && !othersAdminister(workspace, username, known)) {
                throw WorkspaceLastAdministratorException(username)
            }
            val adminId = WorkspaceAdminUserId(workspaceId, username)
            val wasNamed = adminUsers.existsById(adminId)
            // The named grant is dropped along with the exclusion, so allowing the user back later
            // restores plain membership, not admin.
            if (wasNamed) adminUsers.deleteById(adminId)
            // The exclusion records the caller's name, or "system" when there is no
            // authentication.
            exclusions.save(WorkspaceExcludedUser(exclusionId, excludedBy = by))
            val name = user.displayName.ifBlank { user.username }
            audit.record(
                workspaceId, WorkspaceAuditCategory.WORKSPACE,
                "$name removed from ${workspace.name}" + if (wasNamed) ", and no longer a workspace admin" else "",
            )
        }

        // The view is built from fresh named and excluded sets, read after this method's writes,
        // so it reflects the deleted grant and the new exclusion.
        return view(user, workspace, namedIn(workspaceId), excludedFrom(workspaceId), known)
    }

    /**
     * Let a previously excluded user back into `workspaceId` by clearing their exclusion.
     */
    @MutationMapping
    @Transactional
    fun allowWorkspaceMember(@Argument workspaceId: Long, @Argument username: String): WorkspaceMemberView {
        val workspace = access.requireAdministers(workspaceId)
        val user = users.findByUsername(username) ?: throw WorkspaceMemberUnknownException(username)

        // Idempotent: allowing someone who isn't excluded is a no-op, not an error. Only a real
        // un-exclusion gets an audit event.
        val exclusionId = WorkspaceExcludedUserId(workspaceId, username)
        // An unknown user fails above, but a known user with no exclusion passes through with
        // nothing written and no audit event.
        if (exclusions.existsById(exclusionId)) {
            exclusions.deleteById(exclusionId)
            val name = user.displayName.ifBlank { user.username }
            audit.record(workspaceId, WorkspaceAuditCategory.WORKSPACE, "$name allowed back into ${workspace.name}")
        }

        // Unlike the other mutations, the role map is loaded only after the write, because nothing
        // above it needs the map.
        val known = roles.findAll().associateBy { it.id }
        return view(user, workspace, namedIn(workspaceId), excludedFrom(workspaceId), known)
    }

    /**
     * True iff some user other than `excludeUsername`, not excluded and not a fixed administrator,
     * is a named admin of `workspace` or holds one of its admin roles.
     */
    private fun othersAdminister(workspace: Workspace, excludeUsername: String, known: Map<Long?, Role>): Boolean {
        val wsId = requireNotNull(workspace.id)
        val excluded = excludedFrom(wsId)
        val named = namedIn(wsId)
        val adminRoleIds = workspace.adminRoles.mapNotNull { it.id }.toSet()
        // Fixed administrators are skipped, so this only counts admins who could later be excluded
        // or demoted. For example, a named admin who is also excluded does not count, because
        // their grant no longer opens the workspace.
        return users.findAll().any { other ->
            other.username != excludeUsername && other.username !in excluded && !other.resolvedAdmin &&
                rolesOf(other, known).none { it.administers } &&
                (other.username in named || rolesOf(other, known).any { it.id in adminRoleIds })
        }
    }

    /** The usernames named as workspace administrators for `workspaceId`. */
    private fun namedIn(workspaceId: Long): Set<String> =
        adminUsers.findAllByIdWorkspaceId(workspaceId).map { it.id.username }.toSet()

    /** The usernames excluded from `workspaceId`. */
    private fun excludedFrom(workspaceId: Long): Set<String> =
        exclusions.findAllByIdWorkspaceId(workspaceId).map { it.id.username }.toSet()

    /**
     * Promote a member to administrator, or demote one — but permit neither for someone whose
     * administration of `workspaceId` is fixed (a site administrator, or one who holds a role that
     * administers). An excluded user cannot be changed either. Idempotent: re-promoting an existing
     * admin or re-demoting a plain member is a no-op.
     */
    @MutationMapping
    @Transactional
    fun setWorkspaceMemberRole(
        @Argument workspaceId: Long,
        @Argument username: String,
        @Argument role: WorkspaceRole,
    ): WorkspaceMemberView {
        val workspace = access.requireAdministers(workspaceId)
        val user = users.findByUsername(username) ?: throw WorkspaceMemberUnknownException(username)
        val known = roles.findAll().associateBy { it.id }
        val held = rolesOf(user, known)

        // Guard: an administrator's role is fixed, not a named grant.
        if (user.resolvedAdmin || held.any { it.administers }) throw WorkspaceMemberFixedException(username)

        // Guard: the user must reach the workspace through one of its roles.
        val opening = openingRoles(workspace)
        val isMember = held.any { it.id in opening }
        if (!isMember) {
            throw WorkspaceMemberUnknownException(username)
        }
        // This is checked after membership, so a non-member who is excluded is reported as unknown
        // rather than excluded.
        if (exclusions.existsById(WorkspaceExcludedUserId(workspaceId, username))) {
            throw WorkspaceMemberExcludedException(username)
        }

        val adminId = WorkspaceAdminUserId(workspaceId, username)
        val by = SecurityContextHolder.getContext().authentication?.name ?: "system"
        when (role) {
            // A second ADMIN request finds the existing row and writes nothing, so the first
            // granter stays as grantedBy.
            WorkspaceRole.ADMIN -> if (!adminUsers.existsById(adminId)) {
                adminUsers.save(WorkspaceAdminUser(adminId, grantedBy = by))
                audit.record(workspaceId, WorkspaceAuditCategory.WORKSPACE, "User $username made a workspace admin")
            }
            WorkspaceRole.USER -> if (adminUsers.existsById(adminId)) {
                val adminRoleIds = workspace.adminRoles.mapNotNull { it.id }.toSet()
                if (username == by && held.none { it.id in adminRoleIds } &&
                    !othersAdminister(workspace, username, known)
                ) {
                    throw WorkspaceLastAdministratorException(username)
                }
                adminUsers.deleteById(adminId)
                audit.record(workspaceId, WorkspaceAuditCategory.WORKSPACE, "User $username made an ordinary member")
            }
        }
        return view(user, workspace, namedIn(workspaceId), excludedFrom(workspaceId), known)
    }

    /** The user's own roles plus the known roles for their resolved role ids. */
    private fun rolesOf(
        user: AppUser,
        known: Map<Long?, Role>,
    ): Set<Role> = user.roles + user.resolvedRoleIds().mapNotNull { known[it] }

    /** Ids of the workspace's roles and admin roles — holding any of them opens the workspace. */
    private fun openingRoles(workspace: Workspace): Set<Long> =
        (workspace.roles + workspace.adminRoles).mapNotNull { it.id }.toSet()

    /**
     * @param named the workspace's named-admin usernames, `excluded` its excluded usernames —
     *   only `named` counts towards the admin role; `excluded` only sets the excluded flag.
     */
    private fun view(user: AppUser, workspace: Workspace, named: Set<String>, excluded: Set<String>, known: Map<Long?, Role>): WorkspaceMemberView {
        val held = rolesOf(user, known)
        // Fixed status wins over everything: it forces the ADMIN role here and a false excluded
        // flag below, even if an exclusion row exists.
        val fixed = user.resolvedAdmin || held.any { it.administers } // site admin or holds a role that administers
        val opening = openingRoles(workspace)
        val adminRoles = workspace.adminRoles.mapNotNull { it.id }.toSet()
        // Excluded is not consulted here.
        val isAdmin = fixed || user.username in named || held.any { it.id in adminRoles }
        return WorkspaceMemberView(
            username = user.username,
            displayName = user.displayName.ifBlank { user.username },
            userType = user.type.name,
            // The roles that admit this user (workspace roles or administering roles).
            through = held.filter { it.id in opening || it.administers }.map { it.name }.distinct().sorted(),
            role = if (isAdmin) WorkspaceRole.ADMIN else WorkspaceRole.USER,
            fixed = fixed,
            excluded = !fixed && user.username in excluded,
        )
    }
}
