package io.telrarel.orknux.server.admin

import io.telrarel.orknux.connector.security.SecretCipher
import io.telrarel.orknux.connector.security.SecretColumns
import io.telrarel.orknux.server.attachment.AttachmentProperties
import io.telrarel.orknux.server.security.AuthMethod
import io.telrarel.orknux.server.security.SecurityProperties
import io.telrarel.orknux.server.security.WebProperties
import io.telrarel.orknux.server.security.WorkspaceAccess
import java.net.InetAddress
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.time.OffsetDateTime
import org.flywaydb.core.Flyway
import org.springframework.beans.factory.annotation.Value
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Controller

/**
 * The installation's health as an administrator reads it: seven checks, each saying OK, WARN or
 * FAIL with what it found, so a setting that is wrong or missing is seen before people hit it.
 */
@Controller
class DoctorAPI(
    private val access: WorkspaceAccess,
    private val attachments: AttachmentProperties,
    private val security: SecurityProperties,
    private val web: WebProperties,
    private val flyway: Flyway,
    private val jdbc: JdbcTemplate,
    private val columns: SecretColumns,
    private val cipher: SecretCipher,
    @Value("\${orknux.security.secret-key:}") private val secretKeyConfigured: String,
    @Value("\${ORKNUX_DATA:./data}") private val data: String,
    @Value("\${spring.ldap.urls:}") private val ldapUrls: String,
) {

    /** One stored encrypted value: the table and column it is kept in, and the value. */
    data class EncryptedValue(val where: String, val value: String)

    @QueryMapping
    fun doctor(): List<DoctorCheckView> {
        /**
         * Non-admins are refused before any check runs.
         */
        access.requireAdmin()
        /**
         * Each check runs on its own. One that throws becomes a FAIL named after its function, and
         * the rest still run, in this order.
         */
        return listOf(::attachmentsLocation, ::authentication, ::origins, ::replicas, ::schema, ::secretKey, ::storedSecrets)
            .map { check -> runCatching { check() }.getOrElse { DoctorCheckView(check.name, DoctorVerdict.FAIL, "The check could not run: ${it.message}") } }
    }

    /** The attachments folder exists, or can be made, and can be written. */
    fun attachmentsLocation(): DoctorCheckView {
        // A relative location resolves against the working directory.
        val folder = Path.of(attachments.location).toAbsolutePath().normalize()
        return when {
            // Directory and writability are tested before plain existence, so the later branches
            // see only the unwritable folder or the file in the way.
            Files.isDirectory(folder) && Files.isWritable(folder) -> ok("attachmentsLocation", "Attachments are kept in $folder.")
            Files.isDirectory(folder) -> fail("attachmentsLocation", "$folder can't be written, so uploads will fail.")
            Files.exists(folder) -> fail("attachmentsLocation", "$folder is a file, not a folder.")
            else -> warn("attachmentsLocation", "$folder does not exist yet; it is made with the first upload.")
        }
    }

    /** The sign-in method has the settings it needs. */
    fun authentication(): DoctorCheckView {
        val method = security.authMethod
        val missing = when (method) {
            AuthMethod.LDAP -> listOf("ORKNUX_LDAP_URLS" to ldapUrls).filter { it.second.isBlank() }
            AuthMethod.OIDC -> listOf("issuer" to security.oidc.issuer, "client id" to security.oidc.clientId, "client secret" to security.oidc.clientSecret)
                .filter { it.second.isBlank() }
            // The organisation and the allowed logins are joined, so the pair is missing only when
            // both are empty.
            AuthMethod.GITHUB -> listOf("client id" to security.github.clientId, "client secret" to security.github.clientSecret)
                .filter { it.second.isBlank() } +
                listOf("organisation or allowed logins" to (security.github.organisation + security.github.allowedLogins.joinToString())).filter { it.second.isBlank() }
            // These methods need no settings.
            AuthMethod.INTERNAL, AuthMethod.NONE -> emptyList()
        }.map { it.first }
        return when {
            // A missing setting is reported before the NONE warning.
            missing.isNotEmpty() -> fail("authentication", "$method sign-in lacks its ${missing.joinToString(", ")}.")
            method == AuthMethod.NONE -> warn("authentication", "No sign-in: whoever reaches the server is its person at the keyboard.")
            else -> ok("authentication", "People sign in with $method.")
        }
    }

    /** The origins browsers may come from are whole http(s) origins. */
    fun origins(): DoctorCheckView {
        // The base URL must be a valid origin as well.
        val given = web.allowedOrigins + web.baseUrl
        val wrong = given.filter { origin ->
            val uri = runCatching { URI(origin.trim()) }.getOrNull()
            // A value counts as wrong if it doesn't parse, isn't http or https, or has no host.
            // "localhost:8080" parses with "localhost" as its scheme, so it fails.
            uri == null || uri.scheme?.lowercase() !in setOf("http", "https") || uri.host.isNullOrBlank()
        }
        return when {
            wrong.isNotEmpty() -> fail("origins", "Not a web origin: ${wrong.joinToString(", ")}.")
            // This branch runs only once every origin has parsed, so parsing again can't throw.
            // Plain http draws no warning only for loopback hosts.
            given.any { URI(it.trim()).scheme.equals("http", ignoreCase = true) && !local(URI(it.trim()).host) } ->
                warn("origins", "Browsers may come from a plain http origin: ${given.joinToString(", ")}.")
            else -> ok("origins", "Browsers may come from ${given.distinct().joinToString(", ")}.")
        }
    }

    /** Only this server works on the database: no other scheduler has taken its tasks lately. */
    fun replicas(): DoctorCheckView {
        val since = OffsetDateTime.now().minusMinutes(REPLICA_MINUTES)
        // Tasks picked under any name but this host's name, with a heartbeat inside the window,
        // count as another server.
        val here = InetAddress.getLocalHost().hostName
        val others = jdbc.queryForList(
            "select distinct picked_by from scheduled_tasks where picked_by is not null and picked_by <> ? and last_heartbeat > ?",
            String::class.java, here, since,
        )
        return if (others.isEmpty()) ok("replicas", "This server ($here) is the only one working on the database.")
        else fail("replicas", "Other servers work on the same database: ${others.joinToString(", ")}. SQLite takes one.")
    }

    /** Every migration has run, and none is failed. */
    fun schema(): DoctorCheckView {
        val info = flyway.info()
        val current = info.current()?.version?.toString() ?: "none"
        return when {
            // A failed migration outranks pending ones.
            info.all().any { it.state.isFailed } -> fail("schema", "A migration failed; the schema stands at $current.")
            info.pending().isNotEmpty() -> warn("schema", "${info.pending().size} migration(s) wait to run; the schema stands at $current.")
            else -> ok("schema", "The schema is at version $current.")
        }
    }

    /** Stored secrets are encrypted with a key given to the server, not one kept beside the data. */
    fun secretKey(): DoctorCheckView {
        val kept = Path.of(data).resolve("secret.key")
        return when {
            // A configured key wins even when a key file exists.
            secretKeyConfigured.isNotBlank() -> ok("secretKey", "Secrets are encrypted with the configured key.")
            Files.exists(kept) -> warn("secretKey", "Secrets are encrypted with the key kept in $kept: a copy of the data folder gives them away. Set orknux.security.secret-key.")
            else -> warn("secretKey", "No secret key is configured; one will be made in $kept. Set orknux.security.secret-key.")
        }
    }

    /** Every stored secret still decrypts with the key in use. */
    fun storedSecrets(): DoctorCheckView {
        val values = columns.all.flatMap { column ->
            runCatching {
                // A query that fails, such as one on a missing table, adds no values instead of
                // failing the check.
                jdbc.queryForList("select ${column.column} from ${column.table} where ${column.column} is not null", String::class.java)
            }.getOrDefault(emptyList()).filterNotNull().map { EncryptedValue(column.toString(), it) }
        }
        // A value that throws on decryption counts as unreadable. The check does not tell a wrong
        // key from damaged data.
        val unreadable = values.filter { runCatching { cipher.decrypt(it.value) }.isFailure }
        if (unreadable.isEmpty()) return ok("storedSecrets", "All ${values.size} stored secret(s) can be read with the key in use.")
        // The message lists each group with how many unreadable values it holds.
        val counts = DoctorAPIStoredSecretsGrouping(unreadable).eachCount()
        return fail("storedSecrets", "Stored secrets that the key in use can't read: " +
            counts.entries.joinToString(", ") { "${it.value} in ${it.key}" } + ". They were stored under another key.")
    }

    /**
     * java.net.URI returns IPv6 hosts in brackets, so both forms of ::1 are listed. Other 127.x
     * addresses don't count as local.
     */
    private fun local(host: String?) = host == "localhost" || host == "127.0.0.1" || host == "::1" || host == "[::1]"

    private fun ok(name: String, detail: String) = DoctorCheckView(name, DoctorVerdict.OK, detail)

    private fun warn(name: String, detail: String) = DoctorCheckView(name, DoctorVerdict.WARN, detail)

    private fun fail(name: String, detail: String) = DoctorCheckView(name, DoctorVerdict.FAIL, detail)

    private companion object {
        /** How recently another scheduler must have worked on a task to count as a second server. */
        const val REPLICA_MINUTES = 10L
    }
}
