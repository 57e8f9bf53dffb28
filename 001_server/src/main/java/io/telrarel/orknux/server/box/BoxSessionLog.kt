package io.telrarel.orknux.server.box

import java.io.ByteArrayOutputStream
import org.slf4j.LoggerFactory
import org.springframework.data.domain.Limit
import org.springframework.stereotype.Service
import tools.jackson.databind.ObjectMapper

/**
 * Copies the log of a local box session, and the output of its finished executions, into the
 * database so that they are kept with the session's record.
 */
@Service
class BoxSessionLog(
    private val events: BoxSessionEventRepository,
    private val outputs: BoxSessionOutputRepository,
    private val settings: BoxSettings,
    private val mapper: ObjectMapper,
    private val secrets: BoxSecrets,
) {
    /**
     * Reads onward from the last record kept for those already copied, so calling this after every
     * command copies only what the commands since then produced.
     */
    @Synchronized
    fun record(row: BoxSession, client: BoxClient) {
        // Only local box sessions have their log copied here, and any other kind is left
        // untouched.
        if (row.boxKind != BoxKind.LOCAL) return
        val sessionId = requireNotNull(row.id)
        // With nothing copied yet this starts from 0, so every record with a positive seq is
        // copied.
        var seq = events.lastSeq(sessionId) ?: 0L
        while (true) {
            val page = client.logs(row.remoteSessionId, since = seq, limit = 1000, types = null)
            // Records at or below the last seq already kept are dropped, so a repeated read never
            // stores a duplicate.
            val fresh = page.events.filter { it.seq > seq }
            if (fresh.isEmpty()) return
            events.saveAll(fresh.map { BoxSessionEvent(null, sessionId, it.seq, it.at, it.type, secrets.mask(row, it.data)) })
            fresh.filter { it.type == FINISHED }.forEach { keepOutput(row, client, it) }
            seq = fresh.maxOf { it.seq }
            // A page shorter than the 1000 asked for means the log has been read to its end.
            if (page.events.size < 1000) return
        }
    }

    /**
     * Captures what the execution printed, reading it in pages up to the kept bound, and records
     * whether anything was left past that bound.
     */
    private fun keepOutput(session: BoxSession, client: BoxClient, finished: BoxLogEvent) {
        val keep = settings.localOutputKeptBytes()
        // A bound of zero or less turns off keeping output altogether.
        if (keep <= 0) return
        val sessionId = requireNotNull(session.id)
        // A payload that cannot be parsed, or that names no execution, leaves nothing to keep.
        val executionId = runCatching { mapper.readTree(finished.data).path("executionId").stringValue() }.getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: return
        // An output already kept for this execution is not kept again.
        if (outputs.existsByBoxSessionIdAndExecutionId(sessionId, executionId)) return
        try {
            var startOffset: Long? = null
            var next = 0L
            val text = ByteArrayOutputStream()
            var truncated = false
            while (true) {
                // Room is what remains under the bound. With a bound of 1000 and 800 bytes kept,
                // at most 200 more are asked for.
                val room = keep - text.size()
                // Nothing may be read past the bound, so this only asks whether there is more.
                if (room <= 0) {
                    // A one-byte read that moves next past its offset shows output was left beyond
                    // the bound.
                    truncated = client.output(session.remoteSessionId, executionId, COMBINED, next, 1)
                        .let { it.next > it.offset }
                    break
                }
                val page = client.output(
                    session.remoteSessionId,
                    executionId,
                    COMBINED,
                    next,
                    minOf(room, settings.outputBytes()),
                )
                if (startOffset == null) startOffset = page.offset
                // Keeps what fits in the remaining room.
                val bytes = page.text.toByteArray()
                // A page that does not move past its offset means the output has ended, which also
                // stops the loop from spinning.
                val consumed = (page.next - page.offset).toInt()
                if (consumed <= 0) break
                // Only as many bytes as there is room for are written, so the kept text never
                // grows past the bound.
                text.write(bytes, 0, minOf(bytes.size, room))
                next = page.next
            }
            outputs.save(
                BoxSessionOutput(
                    boxSessionId = sessionId,
                    executionId = executionId,
                    startOffset = startOffset ?: 0L,
                    text = secrets.mask(session, String(text.toByteArray())),
                    truncated = truncated,
                ),
            )
        } catch (e: BoxCallException) {
            // A failed call keeps no output, and the finished record is still saved.
            log.debug("The output of {} in box session {} could not be kept: {} {}", executionId, session.id, e.code, e.message)
        }
    }

    fun output(boxSessionId: Long, executionId: String): BoxSessionOutput? =
        outputs.findByBoxSessionIdAndExecutionId(boxSessionId, executionId)

    /** Copies the log, logging a failure instead of throwing it. */
    fun recordQuietly(row: BoxSession, client: BoxClient) {
        try {
            // Record failures stay here, so a caller running a command is never made to fail by
            // copying.
            record(row, client)
        } catch (e: BoxCallException) {
            log.debug("The log of box session {} could not be copied: {} {}", row.id, e.code, e.message)
        } catch (e: Exception) {
            log.warn("The log of box session {} could not be copied", row.id, e)
        }
    }

    /** The records kept after the given seq, in order, so asking twice skips what was already read. */
    fun after(boxSessionId: Long, after: Long, limit: Int): List<BoxSessionEvent> =
        events.findByBoxSessionIdAndSeqGreaterThanOrderBySeqAsc(boxSessionId, after, Limit.of(limit))

    fun any(boxSessionId: Long): Boolean = events.existsByBoxSessionId(boxSessionId)

    companion object {
        private val log = LoggerFactory.getLogger(BoxSessionLog::class.java)

        /** The record every execution ends with. Its payload names the execution. */
        const val FINISHED = "execution.finished"

        /** The output stream that is kept. */
        const val COMBINED = "combined"
    }
}
