/*
 * Answers GraphQL queries and mutations that list, create, change and delete accounts, set
 * passwords, and issue, list and revoke access tokens. Administrator operations begin with
 * access.requireAdmin(), while personal ones find the caller through me(), which looks up the
 * account named by the current security context. Each mutation runs in a transaction and saves
 * through the repositories, and most also record an audit line. Results go out as UserView and
 * TokenView through the two private view functions, which format timestamps as ISO offset
 * date-time strings and decode the JSON columns that createToken writes with TOKEN_JSON.
 */
package io.telrarel.orknux.server.user

import io.telrarel.orknux.server.security.RoleNotFoundException
import io.telrarel.orknux.server.security.RoleRepository
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import java.security.SecureRandom
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import org.springframework.data.repository.findByIdOrNull
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.crypto.password.PasswordEncoder
import org.springframework.stereotype.Controller
import org.springframework.transaction.annotation.Transactional
import tools.jackson.databind.json.JsonMapper

/** JSON mapper with default settings. */
internal val TOKEN_JSON: JsonMapper = JsonMapper.builder().build()

/**
 * The people the installation knows, for administrators: listing them, and making, changing and
 * removing its own accounts; and each person's own password and access tokens. People from the
 * identity provider are listed but managed there.
 */
@Controller
class UserAPI(
    private val users: AppUserRepository,
    private val roles: RoleRepository,
    private val tokens: AppUserTokenRepository,
    private val access: WorkspaceAccess,
    private val encoder: PasswordEncoder,
    private val audit: WorkspaceAuditRecorder,
) {

    @QueryMapping
    @Transactional(readOnly = true)
    fun users(@Argument search: String?): List<UserView> {
        access.requireAdmin()
        // Trimmed and lowercased, so a null or all-space search becomes empty and keeps every
        // account.
        val wanted = search?.trim()?.lowercase().orEmpty()
        // Loads every account and filters in memory; "ann" matches a display name "Joanna", and a
        // null email counts as empty.
        return users.findAll()
            .filter { wanted.isEmpty() || wanted in it.username.lowercase() || wanted in it.displayName.lowercase() || wanted in it.email.orEmpty().lowercase() }
            .sortedWith(AppUserNameOrder())
            .map(::view)
    }

    @MutationMapping
    @Transactional
    fun createUser(@Argument input: UserInput, @Argument password: String): UserView {
        access.requireAdmin()
        // Spaces are trimmed before the uniqueness check, so " ann " collides with an existing
        // "ann"; a null or blank name is refused.
        val username = input.username?.trim()?.takeIf { it.isNotEmpty() } ?: throw UserNameInvalidException()
        if (users.findByUsername(username) != null) throw UserNameTakenException(username)
        if (password.length < SHORTEST_PASSWORD) throw PasswordTooShortException(SHORTEST_PASSWORD)
        // rolesOf throws RoleNotFoundException on any unknown id before the save, and a blank
        // display name falls back to the username.
        val made = users.save(
            AppUser(
                username = username,
                displayName = input.displayName?.trim()?.ifEmpty { null } ?: username,
                type = UserType.INTERNAL,
                roles = rolesOf(input.roleIds.orEmpty()),
                passwordHash = encoder.encode(password),
                source = "admin",
                lastModifiedBy = actor(),
            ),
        )
        audit.record(null, WorkspaceAuditCategory.WORKSPACE, "User $username created")
        return view(made)
    }

    @MutationMapping
    @Transactional
    fun updateUser(@Argument id: Long, @Argument input: UserInput): UserView {
        access.requireAdmin()
        val user = users.findByIdOrNull(id) ?: throw UserNotFoundException(id)
        if (user.type != UserType.INTERNAL) throw UserExternallyManagedException(user.username)
        // A null username keeps the current one, but an empty or all-space one is refused rather
        // than ignored.
        val username = input.username?.trim()?.let { it.ifEmpty { throw UserNameInvalidException() } } ?: user.username
        // Keeping the same name is allowed: the lookup finds this very account, whose id equals
        // id, so no conflict is raised.
        users.findByUsername(username)?.takeIf { it.id != id }?.let { throw UserNameTakenException(username) }
        // The old name is kept so the audit line can tell a rename from other changes.
        val before = user.username
        user.username = username
        input.displayName?.trim()?.ifEmpty { null }?.let { user.displayName = it }
        // Null leaves the roles untouched, while an empty list removes them all.
        input.roleIds?.let { user.roles = rolesOf(it) }
        user.lastModifiedAt = OffsetDateTime.now()
        user.lastModifiedBy = actor()
        users.save(user)
        audit.record(null, WorkspaceAuditCategory.WORKSPACE, if (before == username) "User $username changed" else "User $before renamed to $username")
        return view(user)
    }

    @MutationMapping
    @Transactional
    fun deleteUser(@Argument id: Long): Boolean {
        access.requireAdmin()
        // Unlike updateUser, this does not check the account type.
        val user = users.findByIdOrNull(id) ?: throw UserNotFoundException(id)
        // Tokens go first, so none stay tied to the removed user's id.
        tokens.deleteByUserId(id)
        users.delete(user)
        audit.record(null, WorkspaceAuditCategory.WORKSPACE, "User ${user.username} removed")
        return true
    }

    /** An administrator gives one of the installation's own accounts a new password. */
    @MutationMapping
    @Transactional
    fun setUserPassword(@Argument id: Long, @Argument password: String): Boolean {
        access.requireAdmin()
        val user = users.findByIdOrNull(id) ?: throw UserNotFoundException(id)
        // Only the installation's own accounts hold a password set here; others are refused.
        if (user.type != UserType.INTERNAL) throw PasswordNotSettableException(user.username)
        if (password.length < SHORTEST_PASSWORD) throw PasswordTooShortException(SHORTEST_PASSWORD)
        user.passwordHash = encoder.encode(password)
        users.save(user)
        audit.record(null, WorkspaceAuditCategory.WORKSPACE, "Password of ${user.username} set")
        return true
    }

    /** A person changes their own password, given the one they have. */
    @MutationMapping
    @Transactional
    fun changeMyPassword(@Argument current: String, @Argument password: String): Boolean {
        val user = me()
        if (user.type != UserType.INTERNAL) throw PasswordNotSettableException(user.username)
        // An account with no hash fails like a wrong password: the safe call yields null, and null
        // is not true.
        if (user.passwordHash?.let { encoder.matches(current, it) } != true) throw PasswordWrongException()
        // The current password is checked before the new one's length.
        if (password.length < SHORTEST_PASSWORD) throw PasswordTooShortException(SHORTEST_PASSWORD)
        user.passwordHash = encoder.encode(password)
        users.save(user)
        return true
    }

    // Newest first; only the caller's own tokens are listed.
    @QueryMapping
    @Transactional(readOnly = true)
    fun myTokens(): List<TokenView> = tokens.findByUserIdOrderByCreatedAtDesc(requireNotNull(me().id)).map(::view)

    /**
     * Makes an access token for the signed-in person; the secret is in the answer only. Only the
     * installation's own accounts may make one, and only from a session.
     */
    @MutationMapping
    @Transactional
    fun createToken(
        @Argument name: String,
        @Argument readOnly: Boolean?,
        @Argument tools: List<String>?,
        @Argument workspaces: List<Long>?,
    ): IssuedTokenView {
        access.requireSignedIn()
        // Runs after requireSignedIn, so an anonymous caller is stopped by the access check first.
        if (calledByToken()) throw TokenMintedByTokenException()
        val user = me()
        if (user.type != UserType.INTERNAL) throw TokenNotIssuableException(user.username)
        // Null means every workspace; an empty list is refused because it would reach none.
        if (workspaces != null && workspaces.isEmpty()) throw TokenWorkspacesEmptyException()
        // 32 random bytes in URL-safe Base64 without padding give 43 characters after the prefix.
        val secret = InternalAuthentication.PREFIX +
            Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))
        // Only the hash is stored; the plain secret appears once in the returned IssuedTokenView
        // and myTokens never shows it. A blank name becomes "Access token", a longer one is cut to
        // 200 characters, and workspaces [3,3,1] are stored as [3,1].
        val token = tokens.save(
            AppUserToken(
                userId = requireNotNull(user.id),
                name = name.trim().ifEmpty { "Access token" }.take(200),
                tokenHash = InternalAuthentication.hash(secret),
                readOnly = readOnly ?: false,
                tools = tools?.let { TOKEN_JSON.writeValueAsString(it) },
                workspaces = workspaces?.let { TOKEN_JSON.writeValueAsString(it.distinct()) },
            ),
        )
        audit.record(null, WorkspaceAuditCategory.WORKSPACE, "Access token ${token.name} made for ${user.username}")
        return IssuedTokenView(view(token), secret)
    }

    @MutationMapping
    @Transactional
    fun revokeToken(@Argument id: Long): Boolean {
        val user = me()
        // A token owned by someone else is reported exactly like a missing id.
        val token = tokens.findByIdOrNull(id)?.takeIf { it.userId == user.id } ?: throw TokenNotFoundException(id)
        tokens.delete(token)
        audit.record(null, WorkspaceAuditCategory.WORKSPACE, "Access token ${token.name} of ${user.username} revoked")
        return true
    }

    /** The signed-in person's own account. */
    private fun me(): AppUser {
        access.requireSignedIn()
        // Without authentication the name is empty; a name with no account throws
        // TokenNotIssuableException, which every caller of me() then passes on.
        val name = SecurityContextHolder.getContext().authentication?.name.orEmpty()
        return users.findByUsername(name) ?: throw TokenNotIssuableException(name)
    }

    // Duplicates are dropped first so each id is looked up once; the result is a mutable set for
    // the entity.
    private fun rolesOf(ids: List<Long>) =
        ids.distinct().map { roles.findByIdOrNull(it) ?: throw RoleNotFoundException(it) }.toMutableSet()

    // Falls back to "system" when no authentication is present.
    private fun actor(): String = SecurityContextHolder.getContext().authentication?.name ?: "system"

    private fun view(user: AppUser): UserView {
        // The repository is queried only when resolvedRoleIds is non-empty; these roles are merged
        // with the account's own, distinct drops a role found in both, and RoleNameOrder sorts
        // them ignoring case.
        val resolved = user.resolvedRoleIds().takeIf { it.isNotEmpty() }?.let { roles.findAllById(it) }.orEmpty()
        // editable mirrors the INTERNAL check that updateUser and setUserPassword enforce.
        return UserView(
            id = requireNotNull(user.id),
            username = user.username,
            displayName = user.displayName,
            email = user.email,
            emailChosen = user.emailChosen,
            emailNotifications = user.emailNotifications,
            chatCostShown = user.chatCostShown,
            chatAvatarShown = user.chatAvatarShown,
            chatSpeedShown = user.chatSpeedShown,
            language = user.language,
            timeZone = user.timeZone,
            type = user.type,
            roles = (user.roles + resolved).map { RoleRef(requireNotNull(it.id), it.name) }.distinct().sortedWith(RoleNameOrder()),
            editable = user.type == UserType.INTERNAL,
            hasPassword = user.passwordHash != null,
            lastSignedInAt = user.lastSignedInAt?.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
            lastModifiedAt = user.lastModifiedAt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
            lastModifiedBy = user.lastModifiedBy,
        )
    }

    // tools is decoded from the JSON array createToken wrote; workspaces come back sorted, and a
    // null result stays null, meaning every workspace.
    private fun view(token: AppUserToken) = TokenView(
        id = requireNotNull(token.id),
        name = token.name,
        createdAt = token.createdAt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
        lastUsedAt = token.lastUsedAt?.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
        readOnly = token.readOnly,
        tools = token.tools?.let { TOKEN_JSON.readValue(it, Array<String>::class.java).toList() },
        workspaces = workspaceIdsOf(token.workspaces)?.sorted(),
    )

    companion object {
        /** What an e-mail address must look like to be kept. */
        val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

        // One generator, shared by every token createToken makes.
        private val random = SecureRandom()
    }
}
