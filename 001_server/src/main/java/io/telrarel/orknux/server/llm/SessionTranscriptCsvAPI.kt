package io.telrarel.orknux.server.llm

import io.telrarel.orknux.server.flag.ConcealedTools
import io.telrarel.orknux.server.security.WorkspaceAccess
import java.nio.charset.StandardCharsets
import java.time.format.DateTimeFormatter
import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Sort
import org.springframework.http.ContentDisposition
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.transaction.annotation.Transactional
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import tools.jackson.databind.ObjectMapper

/**
 * Downloads one session's transcript as a CSV file, filtered by the optional `search` term and `kinds`
 * list. For non-admins the concealed tools are left out and `AGENT_DETAILS` content is scrubbed.
 *
 * The result set is read a page at a time; only the response body itself is held, as a byte array.
 * A session the caller can't read returns `404`.
 */
@RestController
class SessionTranscriptCsvAPI(
    private val events: LlmSessionEventRepository,
    private val visibility: SessionVisibility,
    private val access: WorkspaceAccess,
    private val mapper: ObjectMapper,
) {

    @GetMapping(value = ["/api/sessions/{id}/transcript.csv"])
    @Transactional(readOnly = true)
    fun download(
        @PathVariable id: Long,
        @RequestParam(required = false) search: String?,
        @RequestParam(required = false) kinds: List<LlmSessionEventKind>?,
    ): ResponseEntity<ByteArray> {
        // A session that does not exist and one the caller may not read both give the same 404.
        val session = visibility.readable(id)
            ?: return ResponseEntity.status(HttpStatus.NOT_FOUND).build()
        // A missing search and one that is only whitespace both reach the query as the same term.
        val term = search?.trim().orEmpty()
        val reveal = access.isAdmin()
        // Concealment is resolved once for the whole export.
        val hideTools = ConcealedTools.hiddenFrom(reveal)
        val hiddenIds = ConcealedTools.hiddenRows(reveal, id, events)
        // The id tie-break gives rows sharing a timestamp a fixed order, so paging with offsets
        // neither repeats nor skips a row at a page boundary.
        val order = Sort.by(Sort.Order.asc("at"), Sort.Order.asc("id"))

        val csv = buildString {
            append('\uFEFF')      // UTF-8 BOM so spreadsheets open the file as UTF-8
            row(this, HEADER)
            var page = 0
            var hasNext = true
            while (hasNext) {
                // Post-increment: the first request is page 0, then 1, 2, and so on, each with
                // CHUNK rows.
                val pageable = PageRequest.of(page++, CHUNK, order)
                // A null kinds list and an empty one both take the unfiltered query.
                val slice = if (kinds.isNullOrEmpty()) {
                    events.search(id, term, hideTools, hiddenIds, pageable)
                } else {
                    events.searchByKinds(id, kinds, term, hideTools, hiddenIds, pageable)
                }
                slice.content.forEach { event ->
                    val content = event.content.orEmpty()
                    row(
                        this,
                        listOf(
                            event.at.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
                            event.kind.name,
                            event.actor,
                            // For non-admins, the concealed tools are scrubbed out of the agent details.
                            if (event.kind == LlmSessionEventKind.AGENT_DETAILS && !reveal) {
                                // Only AGENT_DETAILS rows are scrubbed; other kinds are written as
                                // stored, with hidden rows already left out by the query.
                                ConcealedTools.scrubDetails(content, mapper)
                            } else {
                                content
                            },
                            event.result.orEmpty(),
                            event.millis?.toString().orEmpty(),
                        )
                    )
                }
                // The loop ends on the first slice that reports no next page; a session with no
                // matching events still gets the BOM and header line.
                hasNext = slice.hasNext()
            }
        }

        // listOfNotNull drops a null keyPrefix, so the name never starts with a stray ':'.
        val filename = fileName(listOfNotNull(session.keyPrefix, session.sessionKey).joinToString(":"))
        return ResponseEntity.ok()
            .contentType(MediaType.parseMediaType("text/csv;charset=UTF-8"))
            .header(
                HttpHeaders.CONTENT_DISPOSITION,
                ContentDisposition.attachment().filename(filename, StandardCharsets.UTF_8).build().toString()
            )
            .header("X-Content-Type-Options", "nosniff")
            .body(csv.toByteArray(StandardCharsets.UTF_8))
    }

    companion object {
        val HEADER = listOf("at", "kind", "actor", "content", "result", "millis")

        /** Page size for the paged export. */
        const val CHUNK = 500

        /** Appends one CSV line: every field quoted, embedded quotes doubled, ended by CRLF. */
        fun row(into: StringBuilder, fields: List<String>) {
            // For example, a"b becomes "a""b" and =1 becomes "'=1", because guard runs before the
            // quotes are doubled.
            fields.joinTo(into, separator = ",", postfix = "\r\n") { "\"${it.guard().replace("\"", "\"\"")}\"" }
        }

        /**
         * Neutralises CSV/formula injection for a field a spreadsheet will evaluate: a value whose first
         * character is one of `= + - @` (or a leading tab / carriage return) is prefixed with `'`, so
         * spreadsheets read it as text rather than a formula. The whole field is then quoted and its
         * embedded quotes doubled by [row].
         */
        private fun String.guard(): String =
            if (isNotEmpty() && first() in "=+-@\t\r") "'$this" else this

        /** `session-<key>.csv`, with any filesystem-hostile character (the `:` joining the key, path and
         *  control characters) replaced by `-`. */
        fun fileName(key: String): String {
            // For example, "ab:cd/e" becomes "ab-cd-e". Runs of bad characters collapse to one
            // '-', then edge dashes, spaces and dots are trimmed and the result is cut to 120
            // chars. If nothing is left, the name is "session-transcript.csv".
            val safe = key.trim().replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]+"), "-").trim('-', ' ', '.').take(120)
            return "session-${safe.ifEmpty { "transcript" }}.csv"
        }
    }
}
