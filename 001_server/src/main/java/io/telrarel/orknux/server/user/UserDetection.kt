package io.telrarel.orknux.server.user

import io.telrarel.orknux.server.security.RoleResolver
import java.time.OffsetDateTime
import org.springframework.context.event.EventListener
import org.springframework.security.authentication.event.AuthenticationSuccessEvent
import org.springframework.security.core.Authentication
import org.springframework.security.ldap.userdetails.InetOrgPerson
import org.springframework.security.oauth2.core.oidc.user.OidcUser
import org.springframework.security.oauth2.core.user.OAuth2User
import org.springframework.stereotype.Component
import org.springframework.transaction.annotation.Transactional

/**
 * Records the people the directory or a sign-in provider lets in, at each sign-in: who they are,
 * their address, and what their groups make of them here, so they can be listed, given workspaces
 * and found by their tokens and clients. The installation's own accounts are left alone.
 */
@Component
class UserDetection(
    private val users: AppUserRepository,
    private val resolver: RoleResolver,
) {

    /**
     * Runs on every successful sign-in; principals other than the three kinds below are not
     * recorded.
     */
    @EventListener
    @Transactional
    fun signedIn(event: AuthenticationSuccessEvent) {
        val authentication = event.authentication
        // OidcUser is also an OAuth2User, so it must be tested first or OIDC sign-ins would record
        // as "github".
        when (val person = authentication.principal) {
            is InetOrgPerson -> record(authentication, "ldap", person.mail, person.displayName ?: person.cn?.firstOrNull())
            is OidcUser -> record(authentication, "oidc", person.email, person.fullName)
            is OAuth2User -> record(authentication, "github", person.getAttribute("email"), person.getAttribute("name"))
        }
    }

    private fun record(authentication: Authentication, source: String, email: String?, name: String?) {
        val username = authentication.name
        val held = users.findByUsername(username)
        // An internal account with the same username is never overwritten.
        if (held?.type == UserType.INTERNAL) return
        val authorities = authentication.authorities.mapNotNull { it.authority }.toSet()
        val user = held ?: AppUser(username = username, type = UserType.EXTERNAL, source = source)
        // A blank name keeps the held one, which for a new person is the username.
        user.displayName = name?.trim()?.ifEmpty { null } ?: user.displayName
        // The provider's address replaces the held one, even with none, unless the person chose
        // their own.
        if (!user.emailChosen) user.email = email?.trim()?.ifEmpty { null }
        user.resolvedAdmin = resolver.administers(authorities)
        // Stored sorted, e.g. "3,7,12"; no roles stores null.
        user.resolvedRoles = resolver.rolesFor(authorities).mapNotNull { it.id }.sorted().joinToString(",").ifEmpty { null }
        user.lastSignedInAt = OffsetDateTime.now()
        users.save(user)
    }
}
