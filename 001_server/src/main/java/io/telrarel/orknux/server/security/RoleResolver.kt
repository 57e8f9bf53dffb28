package io.telrarel.orknux.server.security

import org.springframework.stereotype.Service

/**
 * Reads what a person's authorities mean here: the identity provider's groups (as the directory
 * gives them, `ROLE_<GROUP>`, or as a provider names them) become roles through
 * [SecurityProperties.roleMapping] and each role's `matches`; the installation's own accounts
 * carry `ROLE_<role name>`. Holding [SecurityProperties.adminRole], or a role that administers,
 * makes an administrator.
 */
@Service
class RoleResolver(
    private val properties: SecurityProperties,
    private val roles: RoleRepository,
) {

    /** Whether these authorities make an administrator of this installation. */
    fun administers(roles: Set<String>): Boolean =
        properties.adminRole in roles ||
            mapped(roles).any { it.equals(properties.adminRole, ignoreCase = true) } ||
            rolesFor(roles).any { it.administers }

    /** The roles these authorities give. */
    fun rolesFor(authorities: Collection<String>): List<Role> {
        // The mapping is read once. Each role is then matched by account authority, mapped name or
        // its own matches.
        val mapped = mapped(authorities)
        // Every call reads all roles.
        return roles.findAll().filter { role ->
            authorities.any { it == INTERNAL_PREFIX + role.name } ||
                mapped.any { it.equals(role.name, ignoreCase = true) } ||
                role.matches.any { group -> authorities.any { sameGroup(it, group) } }
        }
    }

    /** The role names [SecurityProperties.roleMapping] gives these authorities. */
    private fun mapped(authorities: Collection<String>): List<String> =
        properties.roleMapping.filterKeys { group -> authorities.any { sameGroup(it, group) } }.values.toList()

    private companion object {
        // The prefix that marks both the installation's accounts and the directory's groups.
        const val INTERNAL_PREFIX = "ROLE_"

        /** A group as the provider names it, or as the directory turned it into an authority. */
        fun sameGroup(authority: String, group: String): Boolean =
            authority.equals(group, ignoreCase = true) ||
                authority.removePrefix(INTERNAL_PREFIX).equals(group.removePrefix(INTERNAL_PREFIX), ignoreCase = true)
    }
}
