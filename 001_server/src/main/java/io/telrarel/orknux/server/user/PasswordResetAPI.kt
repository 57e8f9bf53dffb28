package io.telrarel.orknux.server.user

import io.telrarel.orknux.connector.connection.MailDelivery
import io.telrarel.orknux.connector.connection.MailMessage
import io.telrarel.orknux.server.mail.InstallationMail
import io.telrarel.orknux.server.security.InstallationAddress
import io.telrarel.orknux.server.security.PASSWORD_RESET_PATH
import io.telrarel.orknux.server.security.SignInThrottle
import io.telrarel.orknux.server.security.TooManySignInAttempts
import jakarta.servlet.http.HttpServletRequest
import java.net.URLEncoder
import java.security.SecureRandom
import java.time.Duration
import java.time.OffsetDateTime
import java.util.Base64
import java.util.concurrent.Executor
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.http.HttpHeaders
import org.springframework.http.ResponseEntity
import org.springframework.security.crypto.password.PasswordEncoder
import org.springframework.transaction.annotation.Transactional
import org.springframework.web.bind.annotation.ExceptionHandler
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

/**
 * A forgotten password of one of the installation's own accounts: asking sends a link by mail to
 * the address on the account, and the link's token with a new password completes it. The answer to
 * asking is the same whether the address is known or not.
 */
@RestController
@RequestMapping(PASSWORD_RESET_PATH)
class PasswordResetAPI(
    private val users: AppUserRepository,
    private val resets: PasswordResetRepository,
    private val properties: PasswordResetProperties,
    private val encoder: PasswordEncoder,
    private val address: InstallationAddress,
    private val mail: InstallationMail,
    @Qualifier("passwordResetThrottle") private val throttle: SignInThrottle,
    @Qualifier("passwordResetMailer") private val mailer: Executor,
) {

    /**
     * Answers the same whether or not the address is known; only the throttle can refuse.
     */
    @PostMapping
    @Transactional
    fun request(@RequestBody asked: ResetRequest, request: HttpServletRequest): ResetAnswer {
        // The caller's address is half the throttle key; callers without one share the key
        // "unknown".
        val source = request.remoteAddr ?: "unknown"
        // Checked per address asked for and per caller before anything is looked up.
        throttled { throttle.check(asked.email, source) }
        // Every ask counts, so one address cannot be used to mail a person over and over.
        throttle.failed(asked.email, source)
        // The address is trimmed for the lookup but not for the throttle, so " a@b" and "a@b"
        // count separately.
        users.findByEmailIgnoreCase(asked.email.trim())
            .filter { it.type == UserType.INTERNAL }
            .forEach { user ->
                val id = requireNotNull(user.id)
                // A new request drops the person's earlier links, so only the latest works.
                resets.deleteByUserId(id)
                // 32 random bytes give a 43-character URL-safe token; only its SHA-256 hash is
                // stored.
                val token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))
                resets.save(PasswordReset(userId = id, tokenHash = InternalAuthentication.hash(token), expiresAt = OffsetDateTime.now().plus(properties.expiry)))
                val link = "${address.base()}/reset-password?token=${URLEncoder.encode(token, Charsets.UTF_8)}"
                // The account was found by this address, so it has one.
                val to = requireNotNull(user.email)
                // Sent on the mailer executor, so the answer does not wait for delivery.
                mailer.execute { send(to, user.username, link) }
            }
        return ResetAnswer(ANSWER)
    }

    /**
     * Completes with the mailed token and a new password; the token is spent once.
     */
    @PostMapping("/complete")
    @Transactional
    fun complete(@RequestBody completion: ResetCompletion, request: HttpServletRequest): ResetAnswer {
        val source = request.remoteAddr ?: "unknown"
        // Completions are throttled per caller under one shared key, whatever the token.
        throttled { throttle.check(COMPLETION, source) }
        // Unknown, used and expired tokens are refused alike.
        val reset = resets.findByTokenHash(InternalAuthentication.hash(completion.token))
            ?.takeIf { it.usedAt == null && it.expiresAt.isAfter(OffsetDateTime.now()) }
        if (reset == null) {
            // Only a bad token counts as a failure; a too-short password below does not.
            throttle.failed(COMPLETION, source)
            throw PasswordResetInvalidException()
        }
        if (completion.password.length < SHORTEST_PASSWORD) throw PasswordTooShortException(SHORTEST_PASSWORD)
        // The token is spent before the password changes; any count but one is refused.
        if (resets.spend(requireNotNull(reset.id), OffsetDateTime.now()) != 1) throw PasswordResetInvalidException()
        val user = users.findById(reset.userId).orElseThrow { PasswordResetInvalidException() }
        user.passwordHash = encoder.encode(completion.password)
        users.save(user)
        throttle.succeeded(COMPLETION, source)
        return ResetAnswer("Your password is changed. Sign in with it.")
    }

    /**
     * These two refusals answer 400 with their message rather than an error page.
     */
    @ExceptionHandler(PasswordResetInvalidException::class, PasswordTooShortException::class)
    fun refused(e: RuntimeException): ResponseEntity<Map<String, String?>> =
        ResponseEntity.badRequest().body(mapOf("error" to e.message))

    /**
     * Turns the shared throttle's refusal into this endpoint's, keeping its Retry-After; a missing
     * or unreadable header gives one second.
     */
    private fun throttled(check: () -> Unit) {
        try {
            check()
        } catch (slowed: TooManySignInAttempts) {
            val seconds = slowed.headers.getFirst(HttpHeaders.RETRY_AFTER)?.toLongOrNull() ?: 1
            throw TooManyResetRequests(Duration.ofSeconds(seconds))
        }
    }

    /**
     * Runs on the mailer thread after the answer; a failed delivery is only logged.
     */
    private fun send(to: String, username: String, link: String) {
        val delivery = mail.send(
            MailMessage(
                to = listOf(to),
                subject = "Your Orknux password",
                body = "Someone, hopefully you, asked to reset the password of $username.\n\n" +
                    "Open this link within ${properties.expiry.toMinutes()} minutes to choose a new one:\n$link\n\n" +
                    "If it was not you, ignore this message; nothing changes.",
            )
        )
        when (delivery) {
            is MailDelivery.Sent -> Unit
            is MailDelivery.NotPossible -> log.warn("The password reset mail for {} was not sent: {}", username, delivery.reason)
            is MailDelivery.Refused -> log.warn("The password reset mail for {} was refused: {}", username, delivery.reason)
        }
    }

    private companion object {
        val log = LoggerFactory.getLogger(PasswordResetAPI::class.java)
        val random = SecureRandom()
        /**
         * The throttle key every completion counts under.
         */
        const val COMPLETION = "password reset"
        const val ANSWER = "If that address belongs to an account here, a link to reset its password is on its way."
    }
}
