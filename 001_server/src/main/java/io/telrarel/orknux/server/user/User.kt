package io.telrarel.orknux.server.user

import org.springframework.security.core.context.SecurityContextHolder
import tools.jackson.databind.json.JsonMapper

/**
 * Minimum password length in characters.
 */
const val SHORTEST_PASSWORD = 12

/**
 * A stored "3, x,,7" gives {3, 7}: unparsable parts are dropped, and null gives an empty set.
 */
fun AppUser.resolvedRoleIds(): Set<Long> =
    resolvedRoles
        ?.split(',')
        ?.mapNotNull { it.trim().toLongOrNull() }
        ?.toSet() ?: emptySet()

/**
 * Workspaces this request is limited to when it came in with a token, or null when there is no
 * such limit. A token is the one thing that carries a scope.
 */
fun tokenWorkspaces(): Set<Long>? =
    (SecurityContextHolder.getContext().authentication?.details as? ByToken)?.workspaces

/**
 * Workspace ids read from a stored JSON array of ids, or null when nothing is stored.
 * Anything unreadable yields an empty set, not no limit at all.
 */
fun workspaceIdsOf(stored: String?): Set<Long>? {
    // Null means no stored limit, which differs from an empty set that allows no workspace.
    if (stored == null) return null
    return runCatching {
        // A malformed array falls to an empty set, so bad data narrows access rather than lifting
        // it.
        JsonMapper.builder().build().readValue(stored, LongArray::class.java).toSet()
    }.getOrDefault(emptySet())
}

/** True when this request came in with a token rather than a session. */
fun calledByToken(): Boolean =
    SecurityContextHolder.getContext().authentication?.details is ByToken
