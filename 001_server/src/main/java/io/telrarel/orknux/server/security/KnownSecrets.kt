package io.telrarel.orknux.server.security

import io.telrarel.orknux.connector.security.SecretCipher
import io.telrarel.orknux.connector.security.SecretColumns
import io.telrarel.orknux.server.workspace.AuditRedaction
import org.slf4j.LoggerFactory
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Service
import tools.jackson.databind.ObjectMapper

/**
 * The values to keep out of readable text: every encrypted value in the secret columns, decrypted.
 */
@Service
class KnownSecrets(
    private val columns: SecretColumns,
    private val jdbc: JdbcTemplate,
    private val cipher: SecretCipher,
    private val mapper: ObjectMapper,
) {

    /** Best effort: a column that cannot be read, or a value that cannot be decrypted, adds nothing. */
    fun values(): Set<String> = columns.all
        .filterNot { it.table in NOT_CREDENTIALS }
        .flatMap { column ->
            val only = ONLY_WHERE[column.table]?.let { condition -> " and $condition" }.orEmpty()
            // Each column is read separately, so one failing table is logged and skipped instead
            // of aborting the whole set.
            runCatching {
                jdbc.queryForList(
                    "select ${column.column} from ${column.table} where ${column.column} is not null$only",
                    String::class.java,
                )
            }.onFailure { failed -> log.warn("Could not read {} to mask its values", column, failed) }
                .getOrDefault(emptyList())
                .mapNotNull { stored -> runCatching { cipher.decrypt(requireNotNull(stored)) }.getOrNull() }
        }
        .map { it.trim() }
        .filter { it.length in SHORTEST..LONGEST }
        .toSet()

    /**
     * Mask a value wherever it came from. Longest first, so a secret that is a substring of another
     * cannot break the longer one apart.
     *
     * Both the raw and the JSON-escaped form are replaced, so a secret holding a quote or a
     * backslash is also caught inside JSON text.
     */
    fun masked(text: String): String {
        var masked = text
        // Every call reads and decrypts all secret columns again. Nothing is cached between calls.
        for (secret in values().sortedByDescending { it.length }) {
            masked = masked.replace(secret, MARK)
            // The JSON-escaped body without its quotes. For example, the secret a"b appears in
            // JSON as a\"b.
            val escaped = mapper.writeValueAsString(secret).removeSurrounding("\"")
            if (escaped != secret) masked = masked.replace(escaped, MARK)
        }
        // Generic redaction runs after the known secrets have been replaced with MARK.
        return AuditRedaction.redactObvious(masked)
    }

    companion object {
        const val MARK = "[secret]"

        // Values outside this length range are not masked.
        private const val SHORTEST = 6
        /**
         * Trimmed values shorter than 6 or longer than 16,384 characters are never masked.
         */
        private const val LONGEST = 16_384

        private val log = LoggerFactory.getLogger(KnownSecrets::class.java)

        // Tables whose encrypted values are not treated as credentials.
        private val NOT_CREDENTIALS = setOf("llm_session_prompt")

        // Extra conditions per table; only secret workspace variables are read.
        private val ONLY_WHERE = mapOf("workspace_variable" to "kind = 'SECRET'")
    }
}
