package io.telrarel.orknux.server.workspace

import io.telrarel.orknux.server.security.Role

/**
 * The rules that decide which roles may sit in an administration workspace.
 */
object WorkspaceGuards {

    /**
     * Does nothing for ordinary workspaces. In an administration workspace, every role, plain or
     * admin, must administer.
     */
    fun requireAdminRolesOnly(workspace: Workspace) {
        if (!workspace.adminWorkspace) return

        // A role listed both as member and as admin would be named twice, so names are
        // deduplicated and sorted for a stable message.
        val others = (workspace.roles + workspace.adminRoles)
            .filterNot(Role::administers)
            .map(Role::name)
            .distinct()
            .sorted()

        if (others.isNotEmpty()) {
            throw AdminWorkspaceMemberRefusedException(
                workspaces = listOf(workspace.name),
                roles = others
            )
        }
    }

    /**
     * Stopping a role from administering must not leave it in any administration workspace.
     * [administersAfter] is whether [role] still administers after the change.
     */
    fun requireStillAdministers(role: Role, administersAfter: Boolean, all: List<Workspace>) {
        // Only losing administration can break an administration workspace, so keeping or gaining
        // it passes.
        if (administersAfter) return

        // Roles are matched by id, not by object identity, so a copy of the role still matches.
        val opened = all.filter { workspace ->
            workspace.adminWorkspace && (workspace.roles + workspace.adminRoles).any { it.id == role.id }
        }
        if (opened.isNotEmpty()) {
            throw AdminWorkspaceMemberRefusedException(
                workspaces = opened.map(Workspace::name).sorted(),
                roles = listOf(role.name)
            )
        }
    }

}
