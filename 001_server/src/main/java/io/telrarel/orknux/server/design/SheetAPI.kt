package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.attachment.EditorChatFiles
import io.telrarel.orknux.server.attachment.EditorChatTurn
import io.telrarel.orknux.server.embedded.SheetReader
import io.telrarel.orknux.server.live.ItemSaved
import io.telrarel.orknux.server.live.LiveKind
import io.telrarel.orknux.server.live.LiveRooms
import io.telrarel.orknux.server.recyclebin.RecycleBin
import io.telrarel.orknux.server.security.ActingIn
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder

import java.nio.charset.StandardCharsets
import java.time.OffsetDateTime
import java.util.Base64

import org.apache.poi.ss.formula.atp.AnalysisToolPak
import org.apache.poi.ss.formula.eval.FunctionEval
import org.springframework.context.ApplicationEventPublisher
import org.springframework.context.annotation.Lazy
import org.springframework.data.repository.findByIdOrNull
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.graphql.data.method.annotation.SchemaMapping
import org.springframework.security.authentication.AnonymousAuthenticationToken
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Controller
import org.springframework.transaction.annotation.Transactional

import tools.jackson.databind.ObjectMapper

/**
 * GraphQL entry points for sheets: listing, editing, import, export and chat.
 */
@Controller
class SheetAPI(
    private val sheets: SheetRepository,
    private val audit: WorkspaceAuditRecorder,
    private val access: WorkspaceAccess,
    private val mapper: ObjectMapper,
    private val reader: SheetReader,
    @Lazy private val chat: SheetChat,
    private val files: EditorChatFiles,
    private val tuning: Tuning = Tuning.DEFAULTS,
    // Every save is published as an ItemSaved event when a publisher is present.
    private val published: ApplicationEventPublisher? = null,
    private val rooms: LiveRooms? = null,
    // Without catalogs a sheet lives in no catalog.
    private val catalogs: DesignCatalogs? = null,
    // A deleted sheet is copied here first, when a recycle bin is present.
    private val recycleBin: RecycleBin? = null,
) {
    private val workbook = SheetWorkbook(mapper)
    val engine = SheetEngine()

    @QueryMapping fun sheetFunctions(@Argument workspaceId: Long): List<String> {
        access.requireVisible(workspaceId)
        // Both libraries can report the same name, so duplicates are dropped before sorting.
        return (FunctionEval.getSupportedFunctionNames() + AnalysisToolPak.getSupportedFunctionNames())
            .filterNot { it.startsWith("_") }   // underscore-prefixed names are left out
            .distinct()
            .sorted()
    }

    @QueryMapping @Transactional
    fun sheets(@Argument workspaceId: Long, @Argument catalogId: Long? = null): List<SheetView> {
        access.requireVisible(workspaceId)
        val named = catalogNames(workspaceId)
        val all = sheets.findByWorkspaceIdOrderByUpdatedAtDescIdDesc(workspaceId).map { view(it, named) }
        // The catalog id of a view is a string, so the wanted id is compared as text. A null id
        // returns every sheet.
        return catalogId?.let { sel -> all.filter { it.catalogId == sel.toString() } } ?: all
    }

    @QueryMapping @Transactional(readOnly = true)
    fun sheet(@Argument id: Long): SheetView? = sheets.findByIdOrNull(id)?.also { access.requireVisible(it.workspaceId) }?.let(::view)

    // Values of a workbook sent by the caller, held to the same limits as a save.
    @QueryMapping fun sheetValues(@Argument workspaceId: Long, @Argument workbook: String): String {
        access.requireVisible(workspaceId)
        return values(checked(workbook))
    }

    @SchemaMapping(typeName = "Sheet", field = "values")
    fun values(sheet: SheetView): String = values(workbook.read(sheet.workbook))

    @MutationMapping @Transactional
    fun createSheet(@Argument workspaceId: Long, @Argument name: String, @Argument workbook: String?, @Argument catalogId: Long? = null): SheetView {
        access.requireVisible(workspaceId)
        val saved = make(workspaceId, cleanName(name), checked(workbook), catalogId)
        audit.record(workspaceId, WorkspaceAuditCategory.WORKSPACE, "Sheet ${saved.name} added")
        return view(saved)
    }

    @MutationMapping @Transactional
    fun renameSheet(@Argument id: Long, @Argument name: String): SheetView {
        val sheet = find(id)
        val old = sheet.name
        val next = cleanName(name)
        // An unchanged name returns early, so no timestamp, audit or save follows.
        if (next == old) return view(sheet)
        sheet.name = next
        touch(sheet)
        audit.record(sheet.workspaceId, WorkspaceAuditCategory.WORKSPACE, "Sheet $old renamed to $next")
        return view(sheets.save(sheet))
    }

    @MutationMapping @Transactional
    fun saveSheet(@Argument id: Long, @Argument workbook: String, @Argument revision: Int?, @Argument viewer: String?): SheetView {
        // The row is held at the revision the caller saw; a save made in between refuses this one.
        // Without a revision there is no hold.
        if (revision != null && sheets.holdRevision(id, revision) == 0) throw SheetChangedException(find(id).name)
        val sheet = find(id)
        // This is checked again on the loaded row so that the refusal does not depend only on the
        // hold; a null revision skips both checks.
        if (revision != null && revision != sheet.revision) throw SheetChangedException(sheet.name)
        return write(sheet, checked(workbook), viewer?.takeIf { it.isNotBlank() })
    }

    /** Saves the given tabs through the same path as an edit, with no viewer. */
    @org.springframework.transaction.annotation.Transactional
    fun saveTabs(id: Long, tabs: List<SheetTab>): SheetView = write(find(id), held(tabs), null)

    @MutationMapping @Transactional
    fun deleteSheet(@Argument id: Long): Boolean {
        val sheet = find(id)
        // The bin copy is written before the sheet goes.
        recycleBin?.bin(sheet, snapshot(sheet))
        sheets.delete(sheet)
        audit.record(sheet.workspaceId, WorkspaceAuditCategory.WORKSPACE, "Sheet ${sheet.name} removed")
        return true
    }

    /** A sheet as its name and its workbook. */
    fun snapshot(sheet: Sheet): String =
        mapper.writeValueAsString(mapOf("name" to sheet.name, "workbook" to sheet.workbook))

    /** Makes a sheet again from a [snapshot]; the catalog falls back to the default one. */
    @Transactional
    fun recreate(workspaceId: Long, catalogId: Long?, snapshot: String): SheetView {
        val fields = mapper.readTree(snapshot)
        // The snapshot workbook is read without held, so a restored sheet is not held to the
        // current cell limit.
        return view(make(
            workspaceId, fields.path("name").asText(),
            workbook.read(fields.path("workbook").asText()),
            catalogId, restored = true,
        ))
    }

    /** Makes a new sheet from an uploaded `.xlsx`, `.csv` or `.tsv` file sent as base64. */
    @MutationMapping @Transactional
    fun importSheet(
        @Argument workspaceId: Long, @Argument filename: String, @Argument file: String,
        @Argument name: String?, @Argument catalogId: Long? = null,
    ): SheetView {
        access.requireVisible(workspaceId)
        val bytes = try {
            // A data URL prefix such as "data:...;base64," is cut off. If that marker is missing,
            // the whole string is decoded; the strict decoder refuses anything that is not base64.
            Base64.getDecoder().decode(file.substringAfter("base64,", file).trim())
        } catch (e: IllegalArgumentException) {
            throw SheetImportRefusedException("it did not arrive as base64")
        }
        val cap = tuning[Tunable.SHEET_IMPORT_MB]
        // The cap is widened to Long before it is multiplied, so a large tuned value cannot
        // overflow Int. For example, a cap of 5 gives 5 * 1024 * 1024 = 5242880 bytes. The size in
        // the message is rounded down to whole MB.
        if (bytes.size > cap.toLong() * 1024 * 1024) throw SheetImportRefusedException("it is ${bytes.size / (1024 * 1024)} MB, and a sheet is made from a file of $cap MB at most")
        val forSheet = SheetReader.Limits(
            rows = Int.MAX_VALUE,                                          // no per-tab cap; the whole book is checked afterwards
            characters = 1024 * 1024,
            unpackedBytes = tuning[Tunable.SHEET_UNPACKED_MB].toLong() * 1024 * 1024,
            looks = SheetReader.LookBudget(tuning[Tunable.SHEET_CELLS_MOST]),
        )
        val tabs = when {
            filename.lowercase().let { it.endsWith(".csv") || it.endsWith(".tsv") } -> {
                // A CSV or TSV fills one tab, always named Sheet1.
                val text = String(bytes, StandardCharsets.UTF_8)
                val reading = reader.csv(text, from = 1, to = null, limits = forSheet,
                    delimiter = if (filename.lowercase().endsWith(".tsv")) '\t' else null)
                // The fallback is called only when another tab is asked for, and a CSV has no
                // other tab, so it refuses.
                engine.imported(reading) { SheetReader.Reading.Refused("a CSV has one tab") }.map { it.copy(name = "Sheet1") }
            }
            else -> engine.imported(
                reader.workbook(bytes, sheet = null, from = 1, to = null, limits = forSheet, styled = true),
            ) { tab -> reader.workbook(bytes, sheet = tab, from = 1, to = null, limits = forSheet, styled = true) }
        }
        // The name falls back to the filename without its extension, so "report.csv" gives
        // "report". ".csv" leaves nothing before the dot, so the full filename is used.
        val given = name?.takeIf(String::isNotBlank)
            ?: filename.substringBeforeLast('.').takeIf(String::isNotBlank) ?: filename
        // Formats are trimmed to the budget first, so an import is never refused for having too
        // many formats. Too many cells still makes held refuse it.
        val saved = make(workspaceId, cleanName(given), held(formattedWithin(tabs)), catalogId)
        audit.record(workspaceId, WorkspaceAuditCategory.WORKSPACE, "Sheet ${saved.name} imported from $filename")
        return view(saved)
    }

    /** The sheet as an `xlsx` or `csv` file; [tab] picks the tab a CSV is made from. */
    fun export(id: Long, format: String, tab: Int?): SheetFile {
        val sheet = find(id)
        val tabs = workbook.read(sheet.workbook)
        val file = when (format.lowercase()) {
            "xlsx" -> SheetFile(fileName(sheet.name, "xlsx"), XLSX, engine.xlsx(tabs))
            "csv" -> {
                // A tab index outside the book is pulled to the nearest end. For example, tab 9 in
                // a three-tab book gives the last tab, and a negative index gives the first.
                val index = (tab ?: 0).coerceIn(0, tabs.size - 1)
                // A book with several tabs names the CSV after the tab as well.
                val label = if (tabs.size > 1) "${sheet.name} - ${tabs[index].name}" else sheet.name
                SheetFile(fileName(label, "csv"), "text/csv;charset=UTF-8",
                    engine.csv(tabs, index).toByteArray(StandardCharsets.UTF_8))
            }
            else -> throw SheetFormatUnknownException(format)
        }
        // The audit is written only after the file is built, so an unknown format is never
        // recorded as an export.
        audit.record(sheet.workspaceId, WorkspaceAuditCategory.WORKSPACE, "Sheet ${sheet.name} exported as ${format.lowercase()}")
        return file
    }

    /** Asks the model about a sheet; the answer tells whether the sheet changed meanwhile. */
    @MutationMapping
    fun askSheet(@Argument id: Long, @Argument modelId: Long, @Argument messages: List<SheetChatTurnInput>): SheetAnswerView {
        val sheet = find(id)
        val turns = files.turns(sheet.workspaceId, who(), messages.map { EditorChatTurn(it.role, it.content, it.attachmentIds ?: emptyList()) })
        // A conversation with no user turn is refused before the model is asked.
        if (turns.none { it.role == "user" }) throw SheetAnswerFailedException("there is nothing to answer")
        val reply = chat.answer(view(sheet), modelId, turns, who())
        val after = find(id)
        // The sheet is read again after the answer, because the chat may have saved it. A
        // different revision marks the answer as changed, and the view returned is the fresh one.
        return SheetAnswerView(reply, changed = after.revision != sheet.revision, sheet = view(after))
    }

    fun find(id: Long): Sheet =
        (sheets.findByIdOrNull(id) ?: throw SheetNotFoundException(id)).also { access.requireVisible(it.workspaceId) }

    /** Reads a workbook and holds it to the limits of [held]. */
    fun checked(workbook: String?): List<SheetTab> = held(this.workbook.read(workbook))

    /** Refuses tabs with more cells, or more formats, than the tuned limit. */
    private fun held(tabs: List<SheetTab>): List<SheetTab> {
        val budget = tuning[Tunable.SHEET_CELLS_MOST]
        val total = tabs.sumOf { it.cells.size }
        if (total > budget) throw SheetTooLargeException(total, budget)
        val looks = tabs.sumOf { it.formats.size }
        if (looks > budget) throw SheetFormatsTooManyException(looks, budget)
        return tabs
    }

    /** Keeps formats in the order they came until the limit is used up across all tabs. */
    private fun formattedWithin(tabs: List<SheetTab>): List<SheetTab> {
        var room = tuning[Tunable.SHEET_CELLS_MOST]
        return tabs.map { tab ->
            val kept = tab.formats.entries.take(room.coerceAtLeast(0)).associate { it.key to it.value }
            room -= kept.size
            // An untouched tab is returned as it is, and only a trimmed tab is copied.
            if (kept.size == tab.formats.size) tab else tab.copy(formats = kept)
        }
    }

    private fun make(workspaceId: Long, name: String, tabs: List<SheetTab>, catalogId: Long?, restored: Boolean = false): Sheet {
        val who = who()
        // A restored sheet falls back to the default catalog.
        val filed = catalogs?.let { if (restored) it.resolveOrDefault(workspaceId, DesignCatalogKind.SHEET, catalogId) else it.resolve(workspaceId, DesignCatalogKind.SHEET, catalogId) }
        return sheets.save(
            Sheet(workspaceId = workspaceId, name = name, workbook = workbook.write(tabs), createdBy = who, updatedBy = who, catalogId = filed),
        )
    }

    private fun write(sheet: Sheet, tabs: List<SheetTab>, viewer: String?): SheetView {
        sheet.workbook = workbook.write(tabs)
        // The revision goes up on every write, so the next save that sends the old number is
        // refused and askSheet can tell that a change happened.
        sheet.revision++
        touch(sheet)
        val saved = sheets.save(sheet)
        // The id exists only after save, and it is needed for the live room key and the event.
        val id = requireNotNull(saved.id)
        // In a live room only a viewer's first save is written to the audit.
        val noted = viewer == null || rooms?.firstSave(LiveRooms.Key(LiveKind.SHEET, id), viewer) != false
        if (noted) audit.record(sheet.workspaceId, WorkspaceAuditCategory.WORKSPACE, "Sheet ${sheet.name} saved with ${tabs.sumOf { it.cells.size }} cells")
        // The event carries the revision after the increment, so listeners see the same number the
        // caller gets back.
        published?.publishEvent(ItemSaved(LiveKind.SHEET, id, saved.revision.toLong(), viewer, who()))

        return view(saved)
    }

    @MutationMapping @Transactional
    fun moveSheet(@Argument id: Long, @Argument catalogId: Long): SheetView {
        val sheet = find(id)
        // Moving needs catalogs, so without them this throws. The catalog call decides what
        // happens with an id from another workspace.
        val into = requireNotNull(catalogs).catalog(sheet.workspaceId, DesignCatalogKind.SHEET, catalogId)
        // The sheet is still saved when it stays in the same catalog, but the audit records only a
        // real move.
        if (sheet.catalogId != into.id) {
            sheet.catalogId = into.id
            audit.record(sheet.workspaceId, WorkspaceAuditCategory.WORKSPACE, "Sheet ${sheet.name} moved to ${into.name}")
        }
        return view(sheets.save(sheet))
    }

    fun view(sheet: Sheet): SheetView = view(sheet, catalogNames(sheet.workspaceId))

    /** The default catalog id and the catalog names of a workspace; null without catalogs. */
    private fun catalogNames(workspaceId: Long): Pair<Long, Map<Long, String>>? {
        val cats = catalogs ?: return null
        // The default catalog must already have an id, or this throws.
        val def = requireNotNull(cats.defaultOf(workspaceId, DesignCatalogKind.SHEET).id)
        return def to cats.names(workspaceId, DesignCatalogKind.SHEET)
    }

    private fun view(sheet: Sheet, named: Pair<Long, Map<Long, String>>?): SheetView {
        val tabs = runCatching { workbook.read(sheet.workbook) }.getOrDefault(emptyList())    // a broken book must not break the list
        return SheetView(
            id = requireNotNull(sheet.id),
            workspaceId = sheet.workspaceId,
            name = sheet.name,
            workbook = sheet.workbook,
            tabCount = tabs.size,
            cellCount = tabs.sumOf { it.cells.size },
            revision = sheet.revision,
            createdBy = sheet.createdBy,
            createdAt = sheet.createdAt.toString(),
            updatedBy = sheet.updatedBy,
            updatedAt = sheet.updatedAt.toString(),
            catalogId = named?.let { (sheet.catalogId ?: it.first).toString() } ?: "",
            catalogName = named?.let { it.second[sheet.catalogId ?: it.first].orEmpty() }.orEmpty(),
        )
    }

    fun values(tabs: List<SheetTab>): String = mapper.writeValueAsString(
        mapOf("tabs" to engine.values(tabs).map { (name, cells) -> mapOf("name" to name, "values" to cells.mapValues { it.value.asMap() }) }),
    )

    private fun touch(sheet: Sheet) {
        sheet.updatedBy = who()
        sheet.updatedAt = OffsetDateTime.now()
    }

    /**
     * The name is trimmed and must then have 1 to 200 characters. A name of only blanks is
     * refused.
     */
    private fun cleanName(name: String): String = name.trim().takeIf { 0 < it.length && it.length <= 200 } ?: throw SheetNameInvalidException()

    /** The signed-in user, else the acting user, else the system's own name. */
    private fun who(): String =
        SecurityContextHolder.getContext().authentication?.takeIf { it.isAuthenticated && it !is AnonymousAuthenticationToken }?.name
            ?: ActingIn.actor()
            ?: "orknux"

    companion object {
        const val XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"

        fun fileName(name: String, extension: String): String =
            "${name.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), " ").trim().ifEmpty { "sheet" }.take(150)}.$extension"
    }
}
