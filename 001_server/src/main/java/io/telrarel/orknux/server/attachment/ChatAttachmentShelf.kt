package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.embedded.EmbeddedCapabilities
import io.telrarel.orknux.server.llm.LlmSessionStore
import io.telrarel.orknux.server.plugin.PdfRenderer
import io.telrarel.orknux.server.plugin.PdfSource
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.TunableArithmetic
import io.telrarel.orknux.server.tuning.Tuning
import io.telrarel.orknux.workflow.script.StoredKind

import java.util.Locale

import org.slf4j.LoggerFactory
import org.springframework.beans.factory.ObjectProvider
import org.springframework.stereotype.Component

/**
 * Puts files attached in chat into [LlmSessionStore]'s value store, where tools read
 * them by key, and tells the model which keys there are and which tools read each kind.
 */
@Component
class ChatAttachmentShelf(
    private val store: AttachmentStore,
    private val scratch: LlmSessionStore,
    private val renderer: PdfRenderer,
    private val tuning: Tuning,
    private val readers: ObjectProvider<EmbeddedCapabilities>,
) {
    /**
     * Puts the files among [attached] other than raster images in the value store and names
     * them for tools, or null when there are none (SVG is kept: it is markup a tool reads as text).
     */
    fun shelve(sessionId: Long, attached: List<ChatAttachment>): String? {
        // Parameters after ';' are dropped before the SVG test, so "image/svg+xml; charset=utf-8"
        // is still kept.
        val eligible = attached.filter {
            !(it.contentType.startsWith("image/") &&
                !it.contentType.substringBefore(';').trim().equals("image/svg+xml", ignoreCase = true))
        }
        if (eligible.isEmpty()) return null
        val lines = eligible.map { file ->
            val key = "$KEY_PREFIX${file.id}"
            val type = AttachmentTypes.of(file.filename, file.contentType)
            // Pages are counted only for PDFs. A null count leaves the page count and the
            // long-document advice out.
            val pages = if (type == PDF) pagesOf(file) else null
            val description = "${file.filename} ($type, ${sized(file.sizeBytes)}" +
                (pages?.let { ", $it page${if (it == 1) "" else "s"}" } ?: "") + ")"
            // Null means the file was stored. Files that are not text are stored as binary, and an
            // attachment without an id throws here.
            val problem =
                if (!store.exists(file.location)) "it could not be read from storage"
                else scratch.putAttachment(sessionId, key, requireNotNull(file.id), StoredKind(type, !isText(type)))
            if (problem != null) {
                log.warn("Attachment {} could not be put in session {}'s store: {}", file.filename, sessionId, problem)
            }
            // A failed file is still listed, without a key, so the model knows it was attached.
            if (problem == null) "- $key: $description${readWith(type, key, pages)}"
            else "- $description could not be kept for tools: $problem"
        }
        return (listOf(NOTE) + lines).joinToString("\n")
    }

    /** Pages of the PDF, or null when they cannot be read. */
    private fun pagesOf(file: ChatAttachment): Int? = try {
        val identity = "attachment:${file.id}"
        // A local path is used when the store has one; otherwise the file is opened as a stream
        // only when the renderer reads it.
        val local = store.pathOf(file.location)
        val source = local?.let { PdfSource.of(it, file.sizeBytes, identity) }
            ?: PdfSource.of(file.sizeBytes, identity) { store.open(file.location) }
        renderer.pages(source)
    } catch (_: Throwable) {
        null
    }

    private fun readWith(contentType: String, key: String, pages: Int?): String {
        val type = contentType.substringBefore(';').trim().lowercase()
        // Without an embedded reader for it, a zip is still read by zip_extract.
        val reader = readers.ifAvailable?.readerOf(type)
            ?: if (type in ZIP_TYPES) "zip_extract" to "contentKey" else null
        val range = readers.ifAvailable?.rangeOf(type)
        // A long document is offered to the reader a step of pages at a time.
        if (reader != null && range != null && pages != null &&
            pages >= tuning.get(Tunable.PDF_LONG_PAGES)
        ) {
            val step = tuning.get(Tunable.PDF_STEP_PAGES)
            val (from, to) = range
            // Tools that answer questions are offered besides the reader, never the reader itself
            // again.
            val finding = (readers.ifAvailable?.askersOf(type) ?: emptyList())
                .filter { it.first != reader.first }
                .joinToString(", ") { "${it.first} {\"${it.second}\": \"$key\", …}" }
            // For example, with a step of 20 and 55 pages, this offers pages 1 to 20, then 21 to
            // 40, and so on to page 55.
            return " - it is long: read it $step pages at a time with " +
                "${reader.first} {\"${reader.second}\": \"$key\", \"$from\": 1, " +
                "\"$to\": ${minOf(step, pages)}}, then \"$from\": ${TunableArithmetic.plus(step, 1)}, " +
                "\"$to\": ${TunableArithmetic.times(2, step)} and so on to page $pages, and summarise each part " +
                "before reading the next rather than reading it whole" +
                (if (finding.isNotEmpty()) "; to find something in it, use $finding" else "")
        }
        val askers = (readers.ifAvailable?.askersOf(type) ?: emptyList())
            .filter { it.first != reader?.first }
            .joinToString(", ") { "${it.first} {\"${it.second}\": \"$key\", …}" }
        return when {
            reader != null && askers.isNotEmpty() ->
                " - read it with ${reader.first} {\"${reader.second}\": \"$key\"}, or, rather than " +
                    "reading a large one whole, ask about it with $askers"
            reader != null ->
                " - read it with ${reader.first} {\"${reader.second}\": \"$key\"}"
            askers.isNotEmpty() ->
                " - ask about it with $askers"
            else -> ""
        }
    }

    /** Whole bytes and kilobytes; from 10 MB up, megabytes to a tenth. */
    private fun sized(bytes: Long): String = when {
        bytes < 1024 -> "$bytes B"
        // 5,000 bytes shows as "4 KB" (whole kilobytes, rounded down). 15,728,640 bytes shows as
        // "15.0 MB".
        bytes < 10 * 1024 * 1024 -> "${bytes / 1024} KB"
        else -> "%.1f MB".format(Locale.ROOT, bytes / (1024.0 * 1024.0))
    }

    companion object {
        /** Heads the list of shelved files. */
        const val NOTE =
            "Files attached to this message are kept in this session's value store - not in a " +
                "scratchpad. A tool reads one when you pass its key; pass the key below, not the file's name:"

        /** Content types outside text/ that are treated as text. */
        private val TEXT_TYPES = setOf(
            "application/json",
            "application/xml",
            "application/x-yaml",
            "application/yaml",
            "application/csv",
        )

        /** Value-store keys are this prefix followed by the attachment's id. */
        const val KEY_PREFIX = "attachment."

        private const val PDF = "application/pdf"

        private val ZIP_TYPES = setOf("application/zip", "application/x-zip-compressed")

        /** Whether a content type is stored as text. */
        fun isText(contentType: String): Boolean {
            // "application/ld+json" counts as text through its suffix. Case and parameters are
            // ignored.
            val mime = contentType.substringBefore(';').trim().lowercase()
            return mime.startsWith("text/") || mime in TEXT_TYPES || mime.endsWith("+json") || mime.endsWith("+xml")
        }

        private val log = LoggerFactory.getLogger(ChatAttachmentShelf::class.java)
    }
}
