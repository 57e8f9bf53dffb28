// PLACEHOLDER until issue 4 merges
package io.telrarel.orknux.server.security

import org.springframework.security.authentication.AnonymousAuthenticationToken
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Component

/** Who may see and change a workspace. */
@Component
class WorkspaceAccess {
    fun requireVisible(workspaceId: Long) = signedIn()

    fun requireAdministers(workspaceId: Long) = signedIn()

    fun requireAdmin() {
        signedIn()
        if (SecurityContextHolder.getContext().authentication!!.authorities.none { it.authority == "ROLE_ADMIN" }) throw AdminRequiredException()
    }

    private fun signedIn() {
        val who = SecurityContextHolder.getContext().authentication
        if (who == null || !who.isAuthenticated || who is AnonymousAuthenticationToken) throw SignInRequiredException()
    }
}
