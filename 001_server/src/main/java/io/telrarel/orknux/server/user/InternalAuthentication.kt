package io.telrarel.orknux.server.user

import io.telrarel.orknux.server.security.RoleRepository
import io.telrarel.orknux.server.security.TokenAccess
import java.security.MessageDigest
import java.time.OffsetDateTime
import java.util.HexFormat
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.Authentication
import org.springframework.security.core.GrantedAuthority
import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.security.crypto.password.PasswordEncoder
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * Signs people in against what the installation keeps itself: the passwords of its own accounts,
 * and the access tokens people made. Whatever signs in here carries the person's roles as
 * `ROLE_<name>` authorities.
 */
@Service
class InternalAuthentication(
    private val users: AppUserRepository,
    private val tokens: AppUserTokenRepository,
    private val roles: RoleRepository,
    private val encoder: PasswordEncoder,
) {

    /** The account named [username] when it is one of ours and [password] is its password, else null. */
    @Transactional
    fun authenticate(username: String, password: String): Authentication? {
        // Only internal accounts sign in by password; directory and provider people share this
        // table but are refused here.
        val user = users.findByUsername(username)?.takeIf { it.type == UserType.INTERNAL } ?: return null
        val hash = user.passwordHash ?: return null
        if (!encoder.matches(password, hash)) return null
        user.lastSignedInAt = OffsetDateTime.now()
        users.save(user)
        return UsernamePasswordAuthenticationToken.authenticated(user.username, null, authoritiesOf(user))
    }

    /**
     * The person an access token stands for, or null when [secret] is no token of ours. A
     * read-only token also carries [TokenAccess.READ_ONLY]; the token and its workspaces ride
     * along as [ByToken].
     */
    @Transactional
    fun authenticateToken(secret: String): Authentication? {
        // A secret without the prefix is no token, so it is refused before any hashing or lookup.
        if (!secret.startsWith(PREFIX)) return null
        val token = tokens.findByTokenHash(hash(secret)) ?: return null
        // A token whose owner no longer exists signs in no one.
        val user = users.findById(token.userId).orElse(null) ?: return null
        token.lastUsedAt = OffsetDateTime.now()
        tokens.save(token)
        // Read-only adds one authority and leaves the owner's roles as they are.
        val authorities = authoritiesOf(user) +
            listOfNotNull(SimpleGrantedAuthority(TokenAccess.READ_ONLY).takeIf { token.readOnly })
        return UsernamePasswordAuthenticationToken.authenticated(user.username, null, authorities).also {
            it.details = ByToken(requireNotNull(token.id), workspaceIdsOf(token.workspaces))
        }
    }

    /** The roles [user] holds, stored here or given by the identity provider at their last sign-in. */
    fun authoritiesOf(user: AppUser): Collection<GrantedAuthority> {
        // Resolved role ids are only looked up when there are some; findAllById skips ids that no
        // longer name a role.
        val resolved = user.resolvedRoleIds().takeIf { it.isNotEmpty() }?.let { roles.findAllById(it) }.orEmpty()
        // A role both stored and resolved gives one authority, not two.
        return (user.roles + resolved).map { SimpleGrantedAuthority(ROLE + it.name) }.distinctBy { it.authority }
    }

    companion object {
        /** What every access token starts with. */
        const val PREFIX = "orkx_"

        /**
         * Spring Security's role prefix, which hasRole checks expect on authorities.
         */
        const val ROLE = "ROLE_"

        /** How a token is kept: SHA-256, in hex. */
        fun hash(secret: String): String =
            HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(secret.toByteArray()))
    }
}
