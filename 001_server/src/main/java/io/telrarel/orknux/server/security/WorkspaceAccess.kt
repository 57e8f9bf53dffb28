package io.telrarel.orknux.server.security

import io.telrarel.orknux.server.user.AppUserRepository
import io.telrarel.orknux.server.user.resolvedRoleIds
import io.telrarel.orknux.server.user.tokenWorkspaces
import io.telrarel.orknux.server.workspace.Workspace
import io.telrarel.orknux.server.workspace.WorkspaceAdminUserRepository
import io.telrarel.orknux.server.workspace.WorkspaceExcludedUserRepository
import io.telrarel.orknux.server.workspace.WorkspaceNotFoundException
import io.telrarel.orknux.server.workspace.WorkspaceRepository
import org.springframework.data.repository.findByIdOrNull
import org.springframework.security.core.Authentication
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Service

/**
 * Who may do what in which workspace, decided for the caller of the current request.
 *
 * An administrator sees and administers every workspace. Anybody else sees a workspace when they
 * hold one of its roles or admin roles, or are named one of its admins, and are not excluded from
 * it; they administer it through its admin roles or being named. A token limited to some
 * workspaces reaches no others. Work with no caller ([ActingIn]) sees only the workspace it acts in.
 */
@Service
class WorkspaceAccess(
    private val workspaces: WorkspaceRepository,
    private val users: AppUserRepository,
    private val resolver: RoleResolver,
    private val adminUsers: WorkspaceAdminUserRepository,
    private val exclusions: WorkspaceExcludedUserRepository,
) {

    fun signedIn(): Boolean = caller() != null

    fun requireSignedIn() {
        if (!signedIn()) throw SignInRequiredException()
    }

    fun isAdmin(): Boolean {
        val caller = caller() ?: return false
        // Authorities that resolve to an administering role are enough, even with no stored user.
        if (resolver.administers(authorities(caller))) return true
        val stored = users.findByUsername(caller.name) ?: return false
        return stored.resolvedAdmin || stored.roles.any { it.administers }
    }

    fun requireAdmin() {
        requireSignedIn()
        if (!isAdmin()) throw AdminRequiredException()
    }

    fun canSee(workspaceId: Long): Boolean = workspaces.findByIdOrNull(workspaceId)?.let(::canSee) ?: false

    fun canSee(workspace: Workspace): Boolean {
        val id = workspace.id ?: return false
        // The token limit comes first, so it holds for administrators and acting-in work too.
        tokenWorkspaces()?.let { if (id !in it) return false }
        // With no caller, only the acting-in workspace is visible. Outside [ActingIn] nothing is.
        val caller = caller() ?: return ActingIn.workspace() == id
        // Administrators pass before the exclusion check, so excluding one of them has no effect.
        if (isAdmin()) return true
        // Exclusion outranks both being named an admin and holding a role.
        if (exclusions.existsByIdWorkspaceIdAndIdUsername(id, caller.name)) return false
        if (adminUsers.existsByIdWorkspaceIdAndIdUsername(id, caller.name)) return true
        val held = heldRoleIds(caller)
        return (workspace.roles + workspace.adminRoles).any { it.id in held }
    }

    /** The workspace, when the caller may see it. */
    fun requireVisible(workspaceId: Long): Workspace {
        // With neither a caller nor acting-in work, this refuses as unsigned-in rather than
        // forbidden.
        if (caller() == null && ActingIn.workspace() == null) throw SignInRequiredException()
        val workspace = workspaces.findByIdOrNull(workspaceId)
        if (workspace != null && canSee(workspace)) return workspace
        // Only administrators learn that a workspace is missing. Others get the same refusal
        // whether it exists or not.
        if (workspace == null && isAdmin()) throw WorkspaceNotFoundException(workspaceId)
        throw WorkspaceForbiddenException(workspaceId)
    }

    fun requireAdministers(workspaceId: Long): Workspace = requireAdministers(requireVisible(workspaceId))

    /** The workspace, when the caller administers it. */
    fun requireAdministers(workspace: Workspace): Workspace {
        // An unsaved workspace is reported with id 0.
        if (!canSee(workspace)) throw WorkspaceForbiddenException(workspace.id ?: 0)
        if (!administers(workspace)) throw WorkspaceAdminRequiredException(workspace.name)
        return workspace
    }

    /** The workspace, when the caller may read its secrets: by administering it, or a role that reads secrets there. */
    fun requireSecretReader(workspaceId: Long): Workspace {
        val workspace = requireVisible(workspaceId)
        if (administers(workspace)) return workspace
        // With no caller nothing is held, so acting-in work never reads secrets.
        val held = caller()?.let(::heldRoleIds).orEmpty()
        val reads = (workspace.roles + workspace.adminRoles).any { it.id in held && RoleScope.SECRETS in it.scopes }
        if (!reads) throw SecretReadForbiddenException(workspace.name)
        return workspace
    }

    /** Runs [block] as [actor], working in [target], with nobody signed in. */
    fun <T> actingIn(target: Long, actor: String, block: () -> T): T = ActingIn.run(target, actor, block)

    private fun administers(workspace: Workspace): Boolean {
        val caller = caller() ?: return false
        if (isAdmin()) return true
        val id = workspace.id ?: return false
        if (exclusions.existsByIdWorkspaceIdAndIdUsername(id, caller.name)) return false
        if (adminUsers.existsByIdWorkspaceIdAndIdUsername(id, caller.name)) return true
        val held = heldRoleIds(caller)
        return workspace.adminRoles.any { it.id in held }
    }

    /** The ids of the roles the caller holds: through their authorities, and as stored for them. */
    private fun heldRoleIds(caller: Authentication): Set<Long> {
        // The stored user may be absent. Roles then come from the authorities alone.
        val stored = users.findByUsername(caller.name)
        return (resolver.rolesFor(authorities(caller)).mapNotNull { it.id } +
            stored?.roles.orEmpty().mapNotNull { it.id } +
            stored?.resolvedRoleIds().orEmpty()).toSet()
    }

    private fun authorities(caller: Authentication): Set<String> =
        caller.authorities.mapNotNull { it.authority }.toSet()

    private fun caller(): Authentication? =
        SecurityContextHolder.getContext().authentication?.takeIf { it.isAuthenticated }
}
