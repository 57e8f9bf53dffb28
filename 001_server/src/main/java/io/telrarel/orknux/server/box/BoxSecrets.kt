package io.telrarel.orknux.server.box

import io.telrarel.orknux.server.llm.SessionFamily
import io.telrarel.orknux.server.variable.WorkspaceVariableRepository
import org.springframework.stereotype.Service
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

/**
 * The secrets a tin session was seeded with — the workspace variables granted to its box.
 * Their values are replaced with [MASK] in text passed through [mask] or [maskConversation].
 */
@Service
class BoxSecrets(
    private val sessions: BoxSessionRepository,
    private val variables: WorkspaceVariableRepository,
    private val family: SessionFamily,
) {

    /** Secret values handed to each session, by session id. */
    private val used = ConcurrentHashMap<Long, MutableSet<String>>()

    /**
     * The secrets just seeded into [row]'s box. Their values are kept here, and their ids
     * are added to the row, so a value that changes later is still read back and masked.
     */
    fun given(row: BoxSession, secrets: Map<Long, String>) {
        // Nothing is recorded for an empty grant, so a session never handed a secret keeps a null
        // id list and [holds] stays false.
        if (secrets.isEmpty()) return
        // The row must already be saved, since values are kept by its id; values under four
        // characters are dropped here too.
        used.computeIfAbsent(requireNotNull(row.id)) { ConcurrentHashMap.newKeySet() }
            .addAll(secrets.values.filter(::maskable))
        val held = idsOf(row)
        val all = (held + secrets.keys).distinct()
        // The row is written only when a new id was added; regranting the same variables saves
        // nothing.
        if (all.size != held.size) {
            row.secretVariableIds = all.joinToString("\n")
            sessions.save(row)
        }
    }

    fun mask(row: BoxSession, text: String): String = maskWith(valuesOf(row), text)

    /**
     * [mask], for a conversation rather than a single session: values handed to any box
     * session of the conversation's family are masked.
     */
    fun maskConversation(llmSessionId: Long, text: String): String {
        // Every box session of the conversation's family is searched, and only those ever handed a
        // secret contribute values.
        val values = sessions.findByLlmSessionIdInOrderByCreatedAtDescIdDesc(family.of(llmSessionId))
            .filter { it.secretVariableIds != null || it.id in used.keys }
            .flatMap(::valuesOf)
            .toSet()
        return maskWith(values, text)
    }

    /** Whether this session has ever been handed a secret. */
    fun holds(row: BoxSession): Boolean = row.secretVariableIds != null || row.id in used.keys

    private fun valuesOf(row: BoxSession): Set<String> {
        val ids = idsOf(row)
        // Values remembered in memory are masked even after the variable changes, but they are
        // lost on restart, when only the stored ids remain.
        val remembered = row.id?.let(used::get).orEmpty()
        if (ids.isEmpty()) return remembered
        // The current values are read as well, so a variable edited since seeding is still masked.
        val current = variables.findAllById(ids)
            .mapNotNull { it.value }
            .filter(::maskable)
        return remembered + current
    }

    /**
     * Blank or non-numeric lines are skipped rather than failing the read.
     */
    private fun idsOf(row: BoxSession): List<Long> = row.secretVariableIds.orEmpty()
        .lines()
        .mapNotNull { it.trim().toLongOrNull() }

    private fun maskWith(values: Set<String>, text: String): String {
        // Four forms per value are masked, e.g. a value "abcd" also as its base64 "YWJjZA==".
        if (values.isEmpty() || text.isEmpty()) return text
        // Longest first, so a value that contains another never half-masks it.
        return values
            .flatMap(::formsOf)
            .distinct()
            .sortedByDescending(String::length)
            .fold(text) { held, form -> held.replace(form, MASK) }
    }

    /**
     * The ways a value turns up in text: verbatim, base64-encoded, URL-encoded and escaped
     * as inside a quoted string.
     */
    private fun formsOf(value: String): List<String> = listOf(
        value,
        Base64.getEncoder().encodeToString(value.toByteArray(StandardCharsets.UTF_8)),
        URLEncoder.encode(value, StandardCharsets.UTF_8),
        value.replace("\\", "\\\\").replace("\"", "\\\""),
    ).filter(::maskable)

    /**
     * Short values would mask ordinary words all over the text.
     */
    private fun maskable(value: String): Boolean = value.length >= SHORTEST

    companion object {
        /**
         * The mask itself is shorter than the shortest maskable value, so a later replacement
         * never matches an earlier mask.
         */
        const val MASK = "***"

        // Values shorter than this are never masked.
        private const val SHORTEST = 4
    }
}
