package io.telrarel.orknux.server.client

import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import io.telrarel.orknux.server.user.AppUserRepository
import io.telrarel.orknux.server.user.InternalAuthentication
import io.telrarel.orknux.server.user.UserType
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.OffsetDateTime
import java.util.Base64
import java.util.HexFormat
import org.springframework.beans.factory.ObjectProvider
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * Pairing a client — and reining in what a paired credential may do
 * once it exists.
 *
 * A pairing code is the short, speakable secret a signed-in person
 * hands to a client. It stands for exactly the trust the person had:
 * pairing answers with a credential that acts as the issuing person,
 * and is honoured ONLY on the paths the clients use — see [opens].
 */
@Service
class ClientPairings(
    private val codes: ClientPairingCodeRepository,
    private val credentials: ClientCredentialRepository,
    private val users: AppUserRepository,
    private val tuning: Tuning,
    private val audit: WorkspaceAuditRecorder,
    private val internal: ObjectProvider<InternalAuthentication>,
) {
    /** Mints a short speakable code bound to the signed-in person. */
    @Transactional
    fun start(username: String): IssuedPairingCode {
        val now = OffsetDateTime.now()
        // Expired codes are purged only when a new one is minted, so pair still checks expiry
        // itself.
        codes.deleteByExpiresAtBefore(now)
        // With 31 symbols and 6 positions there are 31^6 = 887,503,681 possible codes. Only the
        // hash is stored.
        val raw = (1..CODE_LENGTH).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString("")
        val expiresAt = now.plusMinutes(tuning[Tunable.CLIENT_PAIRING_CODE_MINUTES].toLong())
        // The person minting the code chooses the ceiling: a client may
        // only ever hold what the person that paired it held.
        val current = SecurityContextHolder.getContext().authentication
        // The client marker and the read-only token authority are dropped, so a code minted from a
        // client session doesn't carry them forward. The joined list is capped at 4000 characters
        // and becomes null when nothing remains.
        val authorities = current?.authorities
            ?.map { it.authority }
            ?.filter { it != CLIENT_AUTHORITY && it != "orknux:token-read-only" }
            ?.joinToString("\n").orEmpty().take(AUTHORITIES_LENGTH).ifEmpty { null }
        codes.save(
            ClientPairingCode(
                username = username,
                codeHash = hash(raw),
                expiresAt = expiresAt,
                authorities = authorities,
            ),
        )
        // Shown as "ABC-DEF". normal strips the dash, so either form pairs.
        return IssuedPairingCode("${raw.substring(0, 3)}-${raw.substring(3)}", expiresAt)
    }

    /** Exchanges a code for the client's own credential, once. */
    @Transactional
    fun pair(code: String, client: String?, name: String?): IssuedClientCredential {
        val normalized = normal(code) ?: throw ClientPairingCodeInvalidException()
        val row = codes.findByCodeHash(hash(normalized)) ?: throw ClientPairingCodeInvalidException()
        // Deleting before the expiry check means an expired code is used up too; a second try with
        // it fails at the lookup above.
        codes.delete(row) // one-shot, whatever the answer
        if (row.expiresAt.isBefore(OffsetDateTime.now())) throw ClientPairingCodeInvalidException()
        // 32 random bytes give 43 URL-safe characters after the prefix. Only the hash is kept, so
        // the secret is returned here once.
        val secret = PREFIX + Base64.getUrlEncoder().withoutPadding()
            .encodeToString(ByteArray(32).also(random::nextBytes))
        // The kind is trimmed, capped at 40 and defaults to "Client". The name falls back to the
        // kind. Only "Shell", matched exactly, unlocks SHELL_PATHS.
        val clientKind = client?.trim()?.take(40)?.ifEmpty { null } ?: "Client"
        val clientName = name?.trim()?.take(200)?.ifEmpty { null } ?: clientKind
        credentials.save(
            ClientCredential(
                username = row.username,
                name = clientName,
                client = clientKind,
                credentialHash = hash(secret),
                authorities = row.authorities,
            ),
        )
        // The audit entry is recorded with the code's owner as the signed-in principal rather than
        // whoever holds the current context.
        asPerson(row.username) {
            audit.record(
                workspaceId = null,
                category = WorkspaceAuditCategory.WORKSPACE,
                message = "Client $clientName connected for ${row.username}",
            )
        }
        return IssuedClientCredential(credential = secret, username = row.username)
    }

    /** A client's request, authenticated as the person who paired it. */
    @Transactional
    fun authenticate(secret: String): UsernamePasswordAuthenticationToken? {
        // An unknown secret yields null rather than an exception.
        val stored = credentials.findByCredentialHash(hash(secret)) ?: return null
        // Idle pairings of known people lapse; internal people are exempt.
        val person = users.findByUsername(stored.username)
        // When the username has no user row, there is no idle check and no internal roles are
        // added.
        if (person != null && person.type != UserType.INTERNAL) {
            // A credential never used counts from its creation. For example, with 30 idle days,
            // one last used 31 days ago is deleted and refused.
            val idleSince = stored.lastUsedAt ?: stored.createdAt
            if (idleSince.isBefore(OffsetDateTime.now().minusDays(tuning[Tunable.CLIENT_CREDENTIAL_IDLE_DAYS].toLong()))) {
                credentials.delete(stored)
                return null
            }
        }
        // Every accepted request refreshes lastUsedAt, which resets the idle clock.
        stored.lastUsedAt = OffsetDateTime.now()
        credentials.save(stored)
        // A pairing is a means, never a rank: it signs in exactly the
        // authorities its pairer held at mint time — recorded on the
        // credential, independent of how the pairer signed in since.
        val authorities = (stored.authorities ?: "").lines().filter(String::isNotBlank)
            .map { SimpleGrantedAuthority(it) }
        // Known people also carry the roles the internal authentication grants them.
        val roles = (authorities + person?.let(internal.`object`::authoritiesOf).orEmpty())
            .distinctBy { it.authority }
        // Every client authentication carries CLIENT_AUTHORITY. The details hold the credential id
        // and kind, which is what opens compares with SHELL.
        return UsernamePasswordAuthenticationToken(
            stored.username,
            null,
            roles + SimpleGrantedAuthority(CLIENT_AUTHORITY),
        ).also { it.details = ByClient(requireNotNull(stored.id), stored.client) }
    }

    /** The credentials a person has paired, for the connections panel. */
    fun mine(username: String): List<ClientCredential> =
        credentials.findByUsernameIgnoreCaseOrderByCreatedAtDesc(username)

    /** Cancels one of the person's own credentials from the panel. */
    @Transactional
    fun disconnect(username: String, id: Long): Boolean {
        // Someone else's credential is reported as not found, the same as a missing id.
        val owned = credentials.findById(id).orElse(null)
            ?.takeIf { it.username.equals(username, ignoreCase = true) }
            ?: throw ClientNotFoundException(id)
        credentials.delete(owned)
        audit.record(
            workspaceId = null,
            category = WorkspaceAuditCategory.WORKSPACE,
            message = "Client ${owned.name} disconnected for ${owned.username}",
        )
        // Always true; a missing or foreign id throws instead.
        return true
    }

    /** Runs [work] while impersonating the paired person, then restores. */
    private fun asPerson(username: String, work: () -> Unit) {
        // The previous authentication, possibly null, is restored in finally even if work throws.
        val before = SecurityContextHolder.getContext().authentication
        SecurityContextHolder.getContext().authentication =
            UsernamePasswordAuthenticationToken(username, null, emptyList())
        try {
            work()
        } finally {
            SecurityContextHolder.getContext().authentication = before
        }
    }

    companion object {
        const val PREFIX = "orkxc_"

        /** Marks every authentication that arrived with a client credential. */
        const val CLIENT_AUTHORITY = "orknux:client-credential"
        private const val AUTHORITIES_LENGTH = 4000

        /** The paths a paired client may reach. */
        val CLIENT_PATHS = listOf(
            Regex("^/api/(browser|desktop|claude|terminal)(/.*)?$"),
            Regex("^/api/client/compatibility$"),
            Regex("^/mcp/\\d+$"),
        )

        /** The refusal carried by a rejection for out-of-scope paths. */
        const val REFUSAL =
            "This is a client credential: it opens the doors of the Orknux clients and nothing else. " +
                "Use an access token or sign in."

        const val SHELL = "Shell"

        /** What a shell client may reach beyond the client paths. */
        val SHELL_PATHS = listOf(
            Regex("^/graphql$"),
            Regex("^/api/chats(/.*)?$"),
            Regex("^/api/attachments(/.*)?$"),
            Regex("^/api/workspaces/\\d+/(attachments|speech|transcription)(/.*)?$"),
            Regex("^/api/auth/method$"),
            Regex("^/api/session$"),
        )

        /** What [client] may reach on [path]. */
        fun opens(client: String?, path: String): Boolean =
            clientPath(path) || (client == SHELL && SHELL_PATHS.any { it.matches(path) })

        /** The speakable alphabet — no 0, 1, I, L or O. */
        private const val ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"
        /**
         * The display split at index 3 assumes this length.
         */
        private const val CODE_LENGTH = 6
        private val random = SecureRandom()

        /**
         * Reads what was typed: case-insensitive, with or without the
         * dash printed between the halves. Null for anything that is not
         * a pairing code.
         */
        fun normal(code: String): String? {
            // "abc-def" and "ABC DEF" both become "ABCDEF". Letters outside the alphabet fail the
            // check below.
            val cleaned = code.uppercase().filter { it.isLetterOrDigit() }
            return cleaned.takeIf { it.length == CODE_LENGTH && it.all(ALPHABET::contains) }
        }

        /** Whether [text] has the shape of a pairing code. */
        fun looksLikeCode(text: String) = normal(text) != null && text.trim().length <= CODE_LENGTH + 3

        fun clientPath(path: String) = CLIENT_PATHS.any { it.matches(path) }

        /**
         * Lowercase hex SHA-256, always 64 characters, used for both codes and secrets.
         */
        private fun hash(secret: String) = HexFormat.of()
            .formatHex(MessageDigest.getInstance("SHA-256").digest(secret.toByteArray()))
    }
}
