/*
 * Exposes one read tool that turns a CSV or spreadsheet kept in a session into a JSON page of
 * rows. run parses the JSON arguments, looks the key up through LlmSessionStore, checks from, to
 * and delimiter, and builds limits from the workspace Tuning. It then hands the bytes to
 * SheetReader's CSV or workbook path, chosen by the stored kind and by the bytes themselves.
 * answer or refusal turns the reader's Read or Refused outcome into JSON, so every outcome of run,
 * success or error, is a JSON string.
 */
package io.telrarel.orknux.server.embedded

import io.telrarel.orknux.server.action.ValueType
import io.telrarel.orknux.server.llm.LlmSessionStore
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import java.util.Locale
import org.springframework.stereotype.Component
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper

/**
 * Spreadsheets - CSVs, Excel workbooks, OpenDocument sheets - kept under a key in a session.
 *
 * The stored content is parsed by the [SheetReader] and answered a page of rows at a time,
 * within limits read from the workspace [Tuning].
 */
@Component
class SheetCapability(
    private val reader: SheetReader,
    private val scratch: LlmSessionStore,
    private val tuning: Tuning,
    private val mapper: ObjectMapper,
) : EmbeddedCapability {

    /**
     * Serves as the prefix in the unknown-tool message, so a call for "write" is told there is no
     * sheet_write.
     */
    override val key = "sheet"
    override val name = "Sheets"

    override fun tools(): List<EmbeddedTool> = listOf(
        EmbeddedTool(
            name = READ,
            description = "Reads an attached CSV, .xlsx, .xls or .ods (LibreOffice, OpenOffice) kept " +
                "under a key in this session and answers a page of its rows as cells, numbered as the " +
                "sheet numbers them from 1, with how many rows there are. Dates come as ISO 8601 and " +
                "formulas as their saved values, and a workbook's formulas themselves come under " +
                "formulas by cell (\"B5\": \"=SUM(B2:B3)\"). A workbook's answer lists its sheets; pass " +
                "sheet to read another. Pass from for the row to start at to read further - the answer " +
                "says where the next page starts, and repeats the header row when the page starts " +
                "past it.",
            params = listOf(
                EmbeddedParam(KEY, ValueType.STRING, "The key the file is kept under.", required = true),
                EmbeddedParam(SHEET, ValueType.STRING, "A workbook's sheet, by name. Left out, the first."),
                EmbeddedParam(FROM, ValueType.NUMBER, "The first row, counting from 1. Left out, the start."),
                EmbeddedParam(TO, ValueType.NUMBER, "The last row. Left out, as many as one page holds."),
                EmbeddedParam(DELIMITER, ValueType.STRING, "A CSV's delimiter, where the one found is wrong: \",\", \";\", \"\\t\" or \"|\"."),
            ),
            summary = "Reads rows of a CSV, an Excel workbook or an OpenDocument spreadsheet kept under a key.",
            reads = StoredReader(READS, KEY),
            readOnly = true,
        ),
    )

    /**
     * Input problems come back as an {"error": ...} object built by refusal rather than being
     * thrown.
     */
    override fun run(name: String, arguments: String, workspaceId: Long, sessionId: Long?): String {
        if (name != READ) return refusal("There is no tool called ${key}_$name.")
        // Catching Throwable turns any parse failure of the arguments into a refusal.
        val asked = try {
            mapper.readTree(arguments)
        } catch (_: Throwable) {
            return refusal("That is not valid JSON.")
        }
        val named = text(asked, KEY)?.trim()?.takeIf { it.isNotEmpty() }
            ?: return refusal("Give the key of a CSV or a workbook.")
        // The session check comes after the key is read so that the message can name the key.
        if (sessionId == null) return refusal("Nothing is kept outside a session, so there is no \"$named\" to read.")
        // The content itself: a value's text or bytes (a JSON string unwrapped, base64 decoded), or
        // an attachment's bytes from the attachment store.
        val stored = scratch.content(sessionId, named) ?: return refusal(scratch.nothingUnder(sessionId, named))
        val kind = stored.kind
        val bytes = stored.bytes()
        // number drops zero and negatives, so from 0 behaves as if it were left out and becomes 1.
        val from = number(asked, FROM) ?: 1
        val to = number(asked, TO)
        // to is checked only when given: from 5 with to 3 is refused, while from 5 with to 5 reads
        // a single row.
        if (to != null && to < from) return refusal("to is before $FROM.")
        val said = text(asked, DELIMITER)
        // The two characters backslash-t or the word tab become a real tab. Any other value must
        // be exactly one character, so ";;" is refused. A missing or empty value leaves detection
        // to the reader.
        val delimiter: Char? = when (said) {
            null, "" -> null
            "\\t", "tab" -> '\t'
            else -> said.singleOrNull() ?: return refusal("$DELIMITER is one character, such as \",\" or \";\".")
        }

        // The megabyte tunable is scaled to bytes, so 50 gives 52,428,800. Converting with toLong
        // before multiplying keeps values above 2047 from overflowing an Int.
        val limits = SheetReader.Limits(
            rows = tuning.get(Tunable.SHEET_ROWS_MOST),
            characters = tuning.get(Tunable.SHEET_ANSWER_CHARACTERS),
            unpackedBytes = tuning.get(Tunable.SHEET_UNPACKED_MB).toLong() * 1024 * 1024,
        )

        // Text kinds go straight to the CSV reader; binary kinds and content with no known kind
        // are read as a workbook where their bytes are one.
        val reading = if (kind != null && !kind.binary) {
            // Text stored as tab-separated values is split on tabs unless a delimiter was given.
            val contentType = kind.contentType
            // A delimiter given in the arguments wins over one implied by a tab-separated content
            // type.
            val delim = delimiter ?: if (isTsv(contentType)) '\t' else null
            reader.csv(bytes.decodeToString(), from, to, limits, delim)
        } else {
            when {
                // A blank sheet name is treated as absent, so the workbook's first sheet is read.
                // On the CSV paths the sheet argument is ignored.
                reader.isWorkbook(bytes) -> reader.workbook(bytes, text(asked, SHEET)?.takeIf { it.isNotBlank() }, from, to, limits)
                else -> reader.csv(bytes.decodeToString(), from, to, limits, delimiter)
            }
        }

        return when (reading) {
            is SheetReader.Reading.Read -> answer(reading.page)
            is SheetReader.Reading.Refused -> refusal(reading.reason)
        }
    }

    /**
     * LinkedHashMap keeps insertion order, so the JSON keys come out in this order, and optional
     * fields are left out when null.
     */
    private fun answer(page: SheetReader.Page): String {
        val answer = LinkedHashMap<String, Any?>()
        page.sheets?.let { answer["sheets"] = it }
        page.sheet?.let { answer["sheet"] = it }
        // A tab is written as the escaped form the delimiter argument accepts, so it can be passed
        // back unchanged.
        page.delimiter?.let { answer["delimiter"] = if (it == '\t') "\\t" else it.toString() }
        page.header?.let { answer["header"] = it }
        answer["rows"] = page.rows
        if (page.formulas.isNotEmpty()) answer["formulas"] = page.formulas
        answer["from"] = page.from
        answer["to"] = page.to
        answer["totalRows"] = page.total
        // With to 100 and total 250, the answer adds "Rows 101 to 250 are not in this answer; ask
        // again with from 101."
        if (page.to < page.total) answer["next"] = "Rows ${page.to + 1} to ${page.total} are not in this answer; ask again with $FROM ${page.to + 1}."
        return mapper.writeValueAsString(answer)
    }

    /**
     * Parameters such as "; charset=utf-8" are cut off and case is ignored before comparing.
     */
    private fun isTsv(contentType: String?): Boolean =
        contentType?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT) == "text/tab-separated-values"

    /**
     * path never returns null, and only textual nodes count, so "key": 5 reads as missing and is
     * refused.
     */
    private fun text(node: JsonNode, name: String): String? =
        node.path(name).takeIf { it.isTextual }?.stringValue()

    // A numeric argument may arrive as a number or as a string of one; only a positive one counts.
    private fun number(node: JsonNode, name: String): Int? {
        val given = node.path(name)
        val said = when {
            given.isNumber -> given.intValue()
            // Surrounding spaces are trimmed, but "12.5" or "ten" parse to null and are treated as
            // left out.
            given.isTextual -> given.stringValue().trim().toIntOrNull()
            else -> null
        }
        return said?.takeIf { it > 0 }
    }

    /**
     * Wraps the message in a one-field object under "error".
     */
    private fun refusal(said: String): String = mapper.writeValueAsString(mapOf("error" to said))

    /**
     * These names serve both as the parameter names in the tool's schema and as the fields run
     * reads from the arguments.
     */
    companion object {
        const val READ = "read"
        const val KEY = "key"
        const val SHEET = "sheet"
        const val FROM = "from"
        const val TO = "to"
        const val DELIMITER = "delimiter"

        /** The content types the read tool accepts. */
        val READS = setOf(
            "text/csv",
            "text/tab-separated-values",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.ms-excel",
            "application/vnd.oasis.opendocument.spreadsheet",
            "application/csv",
        )
    }
}
