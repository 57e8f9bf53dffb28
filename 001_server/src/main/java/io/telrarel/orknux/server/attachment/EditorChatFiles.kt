package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.connector.model.ChatTurn
import io.telrarel.orknux.server.embedded.PdfText
import io.telrarel.orknux.server.embedded.SheetReader
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Component

/**
 * What the files on an editor chat's turns go to a model as: pictures are handed over as
 * images, and every other file is read to text and pasted into the words of its turn.
 */
@Component
class EditorChatFiles(
    private val attachments: ChatAttachmentRepository,
    private val pictures: ChatAttachments,
    private val store: AttachmentStore,
    private val pdfs: PdfText,
    private val sheets: SheetReader,
    private val tuning: Tuning,
) {

    /**
     * The turns of [said] that carry words or files, as a model reads them; turns left with
     * neither words nor pictures are dropped.
     */
    fun turns(
        workspaceId: Long,
        asker: String,
        said: List<EditorChatTurn>,
    ): List<ChatTurn> {
        return said
            .filter { it.content.isNotBlank() || it.attachmentIds.isNotEmpty() }
            .mapNotNull { turn ->
                val role = if (turn.role.equals("assistant", ignoreCase = true)) "assistant" else "user"
                // An assistant turn carries only the text it said, never files.
                when {
                    // An assistant turn with blank words is dropped even when it names files.
                    role == "assistant" -> turn.content.takeIf { it.isNotBlank() }?.let { ChatTurn(role, it) }
                    else -> {
                        val files = owned(workspaceId, asker, turn.attachmentIds)
                        val images = pictures.imagesOf(files.filter(::isPicture))
                        val read = described(files.filterNot(::isPicture))
                        // Blank words become null so that file text alone does not start with
                        // blank lines.
                        val text = listOf(turn.content.trim().ifEmpty { null }, read)
                            .filterNotNull()
                            .joinToString("\n\n")
                        // A user turn survives on pictures alone, or on file text alone. It is
                        // dropped only when the words are blank and every named file was filtered
                        // out.
                        if (text.isEmpty() && images.isEmpty()) null else ChatTurn(role, text, images)
                    }
                }
            }
    }

    /**
     * The turn's files this asker uploaded to this workspace, in the order they were named.
     */
    private fun owned(workspaceId: Long, asker: String, ids: List<Long>): List<ChatAttachment> {
        if (ids.isEmpty()) return emptyList()
        // A file named twice in one turn is read and pasted only once.
        val wanted = ids.distinct()
        val found = attachments.findAllById(wanted).associateBy { it.id }
        // Keeps the order the ids were named in, since the lookup's result order is not relied on.
        // Files from another workspace or from another uploader are dropped without notice.
        return wanted.mapNotNull(found::get).filter { it.workspaceId == workspaceId && it.uploadedBy == asker }
    }

    /**
     * The non-image files as text pasted into the turn's words. One character budget covers the
     * whole turn and is spent across its files in order; what does not fit is left out.
     */
    private fun described(files: List<ChatAttachment>): String? {
        if (files.isEmpty()) return null
        // Read afresh on every call, so a change to the tuning applies to the next turn.
        var budget = tuning.get(Tunable.EDITOR_CHAT_FILE_CHARACTERS)
        val shown = buildString {
            append("Files sent with this message:")
            for (file in files) {
                val type = AttachmentTypes.of(file.filename, file.contentType)
                append("\n\n--- File: ").append(file.filename).append(" (").append(type).append(") ---\n")
                when (val read = text(file, type)) {
                    is Read.Refused ->
                        append("(This file could not be read here: ").append(read.reason).append(".)")
                    is Read.Text -> {
                        val trimmed = read.text.trim()
                        when {
                            // The budget counts only file text. Headers, footers and refusal notes
                            // never use it up, so a refused file still shows its reason after the
                            // budget runs out.
                            budget <= 0 -> append("(Left out: the files on this message reached the most a model is handed.)")
                            // For example, with a budget of 1000, a 600-character file leaves 400.
                            // A 900-character file after it is cut to 400 and ends the budget. Any
                            // later text file is replaced by the left-out note.
                            trimmed.length > budget -> {
                                append(trimmed.take(budget))
                                append("\n(The rest of this file was left out: the files on this message reached the most a model is handed.)")
                                budget = 0
                            }
                            else -> {
                                append(trimmed)
                                budget -= trimmed.length
                            }
                        }
                    }
                }
                append("\n--- End of ").append(file.filename).append(" ---")
            }
        }
        return shown
    }

    /** What one file reads to: its text, or the reason it could not be read. */
    private sealed interface Read {
        data class Text(val text: String) : Read
        data class Refused(val reason: String) : Read
    }

    private fun text(file: ChatAttachment, type: String): Read {
        // Parameters such as "; charset=utf-8" are stripped so that only the bare type is matched.
        val bare = type.substringBefore(';').trim().lowercase()
        val sheet = bare == "text/csv" || bare == "text/tab-separated-values"
        // Types none of the readers understand are refused before their bytes are opened.
        if (!sheet && bare !in WORKBOOKS && bare != PDF && !ChatAttachmentShelf.isText(bare)) {
            return Read.Refused("this chat reads pictures, text, PDFs and spreadsheets, and $bare is none of them")
        }
        // A storage failure is logged and becomes a refusal for this one file, so the rest of the
        // turn is still sent.
        val bytes = runCatching { store.open(file.location).use { it.readBytes() } }
            .onFailure { log.warn("Attachment {} could not be read for an editor chat", file.filename, it) }
            .getOrNull() ?: return Read.Refused("it could not be read from storage")
        return when {
            sheet ->
                sheet(sheets.csv(bytes.decodeToString(), 1, null, limits(), if (bare == "text/tab-separated-values") '\t' else null))
            bare in WORKBOOKS -> workbook(bytes)
            ChatAttachmentShelf.isText(bare) -> Read.Text(bytes.decodeToString())
            bare == PDF -> when (val pages = pdfs.pages(bytes, null)) {
                is PdfText.Pages.Refused -> Read.Refused(pages.reason)
                is PdfText.Pages.Read ->
                    if (pages.textless) Read.Refused("the pdf holds no text - it is a scan or pictures only")
                    else Read.Text(pages.pages.mapIndexed { i, page -> "[Page ${i + 1}]\n${page.trim()}" }.joinToString("\n\n"))
            }
            else -> Read.Refused("it could not be read")
        }
    }

    /** The first sheet alone, or every sheet under its name when the workbook has more than one. */
    private fun workbook(bytes: ByteArray): Read =
        when (val first = sheets.workbook(bytes, null, 1, null, limits())) {
            is SheetReader.Reading.Refused -> Read.Refused(first.reason.trimEnd('.'))
            is SheetReader.Reading.Read -> {
                val names = first.page.sheets.orEmpty()
                // A single-sheet workbook reuses the first reading. With more sheets, every sheet,
                // the first one included, is read again by name. One unreadable sheet adds a note
                // in place of its text and does not refuse the whole workbook.
                if (names.size <= 1) sheet(first)
                else Read.Text(names.joinToString("\n\n") { name ->
                    val text = when (val one = sheet(sheets.workbook(bytes, name, 1, null, limits()))) {
                        is Read.Text -> one.text
                        is Read.Refused -> "(This sheet could not be read: ${one.reason}.)"
                    }
                    "[Sheet $name]\n$text"
                })
            }
        }

    private fun sheet(reading: SheetReader.Reading): Read =
        when (reading) {
            is SheetReader.Reading.Refused -> Read.Refused(reading.reason.trimEnd('.'))
            is SheetReader.Reading.Read -> {
                val page = reading.page
                val body = page.rows.joinToString("\n") { row -> row.joinToString("\t") }
                Read.Text(
                    if (page.to < page.total) "$body\n(Rows ${page.to + 1} to ${page.total} were left out.)" else body,
                )
            }
        }

    /** How much of a sheet a chat turn is handed. */
    private fun limits() = SheetReader.Limits(
        tuning.get(Tunable.SHEET_ROWS_MOST),
        tuning.get(Tunable.EDITOR_CHAT_FILE_CHARACTERS),
        tuning.get(Tunable.SHEET_UNPACKED_MB).toLong() * 1024 * 1024,
    )

    /**
     * Decided from the stored content type alone, not from the type AttachmentTypes works out from
     * the filename.
     */
    private fun isPicture(file: ChatAttachment) = file.contentType.trim().lowercase().startsWith("image/")

    private companion object {
        const val PDF = "application/pdf"

        /** Workbook MIME types read through the sheet reader's workbook reading. */
        val WORKBOOKS = setOf(
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.ms-excel",
            "application/vnd.oasis.opendocument.spreadsheet",
        )

        val log = LoggerFactory.getLogger(EditorChatFiles::class.java)
    }
}
