// PLACEHOLDER until issue 4 merges
package io.telrarel.orknux.server.security

import org.springframework.security.authentication.AnonymousAuthenticationToken
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Component

/** Who may see and change a workspace. */
@Component
class WorkspaceAccess {
    fun requireVisible(workspaceId: Long) = requireSignedIn()

    fun requireAdministers(workspaceId: Long) = requireSignedIn()

    fun requireAdmin() {
        requireSignedIn()
        if (!isAdmin()) throw AdminRequiredException()
    }

    fun canSee(workspaceId: Long): Boolean = signedIn()

    fun isAdmin(): Boolean =
        signedIn() && SecurityContextHolder.getContext().authentication!!.authorities.any { it.authority == "ROLE_ADMIN" }

    fun signedIn(): Boolean {
        val who = SecurityContextHolder.getContext().authentication
        return who != null && who.isAuthenticated && who !is AnonymousAuthenticationToken
    }

    private fun requireSignedIn() {
        if (!signedIn()) throw SignInRequiredException()
    }
}
