package io.telrarel.orknux.server.security

import io.telrarel.orknux.server.user.AppUserRepository
import io.telrarel.orknux.server.user.InternalAuthentication
import io.telrarel.orknux.server.user.UserType
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.slf4j.LoggerFactory
import org.springframework.http.HttpStatus
import org.springframework.ldap.NamingException
import org.springframework.security.authentication.AuthenticationManager
import org.springframework.security.authentication.InternalAuthenticationServiceException
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.Authentication
import org.springframework.security.core.AuthenticationException
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.web.context.HttpSessionSecurityContextRepository
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.server.ResponseStatusException

@RestController
@RequestMapping("/api/session")
class SessionAPI(
    private val authenticationManager: AuthenticationManager,
    private val properties: SecurityProperties,
    private val resolver: RoleResolver,
    private val internal: InternalAuthentication,
    private val users: AppUserRepository,
    private val throttle: SignInThrottle
) {

    /**
     * Saves the context into the HTTP session so it outlives this request; a
     * context set on the holder alone is kept only for the current thread.
     */
    private val securityContextRepository = HttpSessionSecurityContextRepository()

    /**
     * Why a directory sign-in was refused: the account or password
     * ([CREDENTIALS]), or the directory not answering at all ([DIRECTORY]).
     * Both answer the caller with the same 401; only [DIRECTORY] is logged as a
     * warning.
     */
    enum class Refusal { CREDENTIALS, DIRECTORY }

    @PostMapping
    fun login(
        @RequestBody credentials: LoginRequest,
        request: HttpServletRequest,
        response: HttpServletResponse
    ): SessionUser {
        val source = request.remoteAddr ?: "unknown"
        // The throttle is consulted before any password is checked, so a blocked name or address
        // is refused without reaching the internal store or the directory.
        throttle.check(credentials.username, source)

        // The installation's own accounts are tried first.
        val internalToken = internal.authenticate(credentials.username, credentials.password)
        // A stored internal account wins over every configured method, so its password sign-in
        // works even under OIDC or LDAP.
        if (internalToken != null) {
            throttle.succeeded(credentials.username, source)
            // A session from before sign-in is dropped, against session fixation.
            request.getSession(false)?.invalidate()
            val context = SecurityContextHolder.createEmptyContext().apply { authentication = internalToken }
            SecurityContextHolder.setContext(context)
            // Saved to the session so the sign-in lasts beyond this request.
            securityContextRepository.saveContext(context, request, response)
            return sessionUser(internalToken)
        }

        if (properties.authMethod == AuthMethod.OIDC) {
            // Counted as a failure so repeated password attempts against an OIDC installation are
            // throttled like wrong passwords.
            throttle.failed(credentials.username, source)
            // A 409 rather than a 401, since password sign-in is not offered here.
            throw ResponseStatusException(
                HttpStatus.CONFLICT,
                "This installation signs in with ${properties.oidc.displayName}, not with a password."
            )
        }

        // With INTERNAL, NONE or GITHUB there is nowhere else to check the password once the internal
        // accounts refused it.
        if (properties.authMethod == AuthMethod.INTERNAL || properties.authMethod == AuthMethod.NONE ||
            properties.authMethod == AuthMethod.GITHUB
        ) {
            throttle.failed(credentials.username, source)
            throw ResponseStatusException(HttpStatus.UNAUTHORIZED, "Invalid username or password")
        }

        // Only LDAP reaches here; the authentication manager is asked to check the password
        // against the directory.
        val authentication = try {
            authenticationManager.authenticate(
                UsernamePasswordAuthenticationToken(credentials.username, credentials.password)
            )
        } catch (e: RuntimeException) {
            // Only authentication and directory failures are answered here; anything else propagates.
            if (e !is AuthenticationException &&
                e !is NamingException
            ) throw e
            // Both kinds are answered with the one closed message, so a caller
            // cannot tell an unknown account from a wrong password.
            when (refusalFor(e)) {
                Refusal.DIRECTORY -> log.warn(
                    "Sign-in for \"{}\" could not be checked against the directory, so it was refused: {}. " +
                        "This is not a wrong password - the directory could not answer. Check " +
                        "ORKNUX_LDAP_URLS, ORKNUX_LDAP_BASE, ORKNUX_LDAP_BIND_DN and ORKNUX_LDAP_BIND_PASSWORD - " +
                        "and, where the name above is one that exists, ORKNUX_LDAP_GROUP_SEARCH_BASE, which is " +
                        "read after the password has been checked and is relative to the base rather than a whole DN.",
                    credentials.username, describe(e)
                )
                Refusal.CREDENTIALS -> log.debug(
                    "Sign-in for \"{}\" was refused by the directory: {}. Either no entry matched " +
                        "ORKNUX_LDAP_USER_SEARCH_FILTER under ORKNUX_LDAP_USER_SEARCH_BASE, or the password was " +
                        "wrong - the directory is not asked to tell those apart.",
                    credentials.username, describe(e)
                )
            }
            throttle.failed(credentials.username, source)
            throw ResponseStatusException(HttpStatus.UNAUTHORIZED, "Invalid username or password")
        }
        // A successful authenticate returns a non-null result here, since every failure above ends
        // in a throw.
        val authenticated = authentication!!
        throttle.succeeded(credentials.username, source)
        // A session from before sign-in is dropped, against session fixation.
        request.getSession(false)?.invalidate()
        // The same steps as the internal sign-in: drop the old session, then set and save a fresh
        // context.
        val context = SecurityContextHolder.createEmptyContext().apply { this.authentication = authenticated }
        SecurityContextHolder.setContext(context)
        // Saved to the session so the sign-in lasts beyond this request.
        securityContextRepository.saveContext(context, request, response)
        return sessionUser(authenticated)
    }

    @GetMapping
    fun current(authentication: Authentication): SessionUser = sessionUser(authentication)

    /**
     * Builds the session's view of the user: the authentication's own details,
     * completed from the stored account where there is one.
     */
    private fun sessionUser(authentication: Authentication): SessionUser {
        // The stored account is looked up by the authenticated name; with none, every setting
        // below takes its default.
        val base = SessionUser(authentication)
        // The stored account, for what the authentication does not carry.
        val local = users.findByUsername(base.username)
        // A blank stored address falls back to the one the authentication carries.
        val address = local?.email?.takeIf { it.isNotBlank() } ?: base.email
        // Administers through a directory role or a stored role.
        val administers = resolver.administers(base.roles.toSet()) ||
            local?.roles.orEmpty().any { it.administers }
        return base.copy(
            admin = administers,
            email = address,
            emailNotifications = local?.emailNotifications ?: true,
            language = local?.language,
            chatCostShown = local?.chatCostShown ?: true,
            chatAvatarShown = local?.chatAvatarShown ?: true,
            chatSpeedShown = local?.chatSpeedShown ?: true,
            timeZone = local?.timeZone,
            // Only the installation's own accounts may make access tokens.
            tokensAllowed = local?.type == UserType.INTERNAL,
            // The stored display name, unless it is blank.
            displayName = local?.displayName?.trim()?.takeIf { it.isNotEmpty() }
        )
    }

    @DeleteMapping
    fun logout(request: HttpServletRequest) {
        // getSession(false) does not create a session just to throw it away when there is none.
        request.getSession(false)?.invalidate()
        // Cleared as well as the session, so the rest of this request no longer runs as the
        // signed-out user.
        SecurityContextHolder.clearContext()
    }

    companion object {
        private val log = LoggerFactory.getLogger(SessionAPI::class.java)

        /** How far down a wrapped failure is looked for its cause. */
        private const val CAUSES = 10

        /** A wrong password is not misconfiguration; only the second kind belongs on the installation's log. */
        internal fun refusalFor(failure: Throwable): Refusal =
            if (failure is InternalAuthenticationServiceException || failure is NamingException) {
                // An InternalAuthenticationServiceException is how a directory that cannot be
                // reached or searched surfaces, so it counts with NamingException as
                // misconfiguration.
                Refusal.DIRECTORY
            } else {
                // Anything else, such as bad credentials, is treated as the caller's mistake and
                // kept off the warning log.
                Refusal.CREDENTIALS
            }

        /**
         * The class and message of a failure, and of its deepest cause where
         * that differs.
         */
        internal fun describe(failure: Throwable): String {
            // Walks at most CAUSES links down the chain, stopping early at the last cause, so a
            // cyclic chain cannot loop forever.
            var cause = failure
            repeat(CAUSES) {
                val next = cause.cause ?: return@repeat
                cause = next
            }
            val head = "${failure::class.simpleName}: ${failure.message}"
            // A failure with no cause is described once; with causes A -> B -> C it reads "A: ...
            // (caused by C: ...)".
            return if (cause === failure) head else "$head (caused by ${cause::class.simpleName}: ${cause.message})"
        }
    }
}
