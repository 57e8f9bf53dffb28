package io.telrarel.orknux.server.security

import io.telrarel.orknux.server.user.AppUserRepository
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import io.telrarel.orknux.server.workspace.WorkspaceGuards
import io.telrarel.orknux.server.workspace.WorkspaceRepository
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import org.springframework.data.repository.findByIdOrNull
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Controller
import org.springframework.transaction.annotation.Transactional

/**
 * The installation's roles, for administrators: what each opens and which of the identity
 * provider's groups give it. A built-in role keeps its name and stays; a role still held or still
 * opening a workspace is not removed.
 */
@Controller
class RoleAPI(
    private val roles: RoleRepository,
    private val users: AppUserRepository,
    private val workspaces: WorkspaceRepository,
    private val access: WorkspaceAccess,
    private val audit: WorkspaceAuditRecorder,
) {

    @QueryMapping
    @Transactional(readOnly = true)
    fun roles(): List<RoleView> {
        access.requireAdmin()
        // Sorted without regard to case.
        return roles.findAll().sortedBy { it.name.lowercase() }.map(::view)
    }

    @MutationMapping
    @Transactional
    fun createRole(@Argument input: RoleInput): RoleView {
        access.requireAdmin()
        // With no id, a role of this name in any case is a clash.
        val name = nameOf(input.name, null)
        val made = roles.save(
            Role(
                name = name,
                description = input.description?.trim()?.ifEmpty { null },
                scopes = input.scopes.orEmpty().toMutableSet(),
                matches = cleaned(input.matches.orEmpty()),
                lastModifiedBy = actor(),
            ),
        )
        audit.record(null, WorkspaceAuditCategory.WORKSPACE, "Role $name created")
        return view(made)
    }

    @MutationMapping
    @Transactional
    fun updateRole(@Argument id: Long, @Argument input: RoleInput): RoleView {
        access.requireAdmin()
        val role = roles.findByIdOrNull(id) ?: throw RoleNotFoundException(id)
        val name = nameOf(input.name, id)
        // A built-in role may still change its description, scopes and matches.
        if (role.builtin && name != role.name) throw RoleBuiltInException(role.name)
        // Left-out scopes keep the role's current set.
        val scopes = input.scopes?.toMutableSet() ?: role.scopes
        // Checked against the scopes the role will have, before anything on it is changed.
        WorkspaceGuards.requireStillAdministers(role, RoleScope.ADMIN in scopes, workspaces.findAll())
        role.name = name
        // Unlike scopes and matches, a left-out description clears it.
        role.description = input.description?.trim()?.ifEmpty { null }
        role.scopes = scopes
        input.matches?.let { role.matches = cleaned(it) }
        role.lastModifiedAt = OffsetDateTime.now()
        role.lastModifiedBy = actor()
        roles.save(role)
        audit.record(null, WorkspaceAuditCategory.WORKSPACE, "Role $name changed")
        return view(role)
    }

    @MutationMapping
    @Transactional
    fun deleteRole(@Argument id: Long): Boolean {
        access.requireAdmin()
        val role = roles.findByIdOrNull(id) ?: throw RoleNotFoundException(id)
        if (role.builtin) throw RoleBuiltInException(role.name)
        // Names are gathered and sorted so the refusal can list every holder and workspace at
        // once.
        val holders = users.findAll().filter { user -> user.roles.any { it.id == id } }.map { it.username }.sorted()
        // Both workspace roles and administrator roles count as opening a workspace.
        val opening = workspaces.findAll().filter { ws -> (ws.roles + ws.adminRoles).any { it.id == id } }.map { it.name }.sorted()
        if (holders.isNotEmpty() || opening.isNotEmpty()) throw RoleInUseException(role.name, holders, opening)
        roles.delete(role)
        audit.record(null, WorkspaceAuditCategory.WORKSPACE, "Role ${role.name} removed")
        return true
    }

    private fun nameOf(name: String, id: Long?): String {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) throw RoleNameInvalidException()
        // Names clash regardless of case. The role being updated may keep its name or change only
        // its case.
        roles.findByNameIgnoreCase(trimmed)?.takeIf { it.id != id }?.let { throw RoleNameTakenException(trimmed) }
        return trimmed
    }

    /**
     * Trimmed, with blanks dropped and duplicates merged.
     */
    private fun cleaned(matches: List<String>) = matches.map { it.trim() }.filter { it.isNotEmpty() }.toMutableSet()

    private fun actor(): String = SecurityContextHolder.getContext().authentication?.name ?: "system"

    /**
     * Scopes come in declaration order and matches alphabetically, so the view is stable.
     */
    private fun view(role: Role) = RoleView(
        id = requireNotNull(role.id),
        name = role.name,
        description = role.description,
        scopes = RoleScope.entries.filter { it in role.scopes },
        matches = role.matches.sorted(),
        builtin = role.builtin,
        lastModifiedAt = role.lastModifiedAt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
        lastModifiedBy = role.lastModifiedBy,
    )
}
