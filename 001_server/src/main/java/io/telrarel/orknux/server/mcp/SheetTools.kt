/*
 * Exposes a workspace's sheets as five named tools. specs describes the tools, with JSON-schema
 * parameters, and run parses the JSON arguments, dispatches by tool name and returns every outcome
 * as a JSON string, with a refusal as {"error": ...}. Sheets are found through SheetRepository,
 * viewed, created, saved and evaluated through SheetAPI, and parsed into tabs by one
 * SheetWorkbook. Each change builds a whole new tab list from the current one and hands it to
 * saveTabs. The saved view is then read again, so the answer reports what each touched cell now
 * shows.
 */
package io.telrarel.orknux.server.mcp

import io.telrarel.orknux.connector.model.ToolParameterSpec
import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.design.SheetAPI
import io.telrarel.orknux.server.design.SheetCellAt
import io.telrarel.orknux.server.design.SheetCellFormat
import io.telrarel.orknux.server.design.SheetFormats
import io.telrarel.orknux.server.design.SheetRepository
import io.telrarel.orknux.server.design.SheetTab
import io.telrarel.orknux.server.design.SheetView
import io.telrarel.orknux.server.design.SheetWorkbook
import io.telrarel.orknux.server.design.SheetWorkbookInvalidException
import io.telrarel.orknux.server.security.InstallationAddress
import io.telrarel.orknux.server.security.WebProperties
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import org.springframework.context.annotation.Lazy
import org.springframework.stereotype.Service
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper

/**
 * The tools that work a workspace's sheets (spreadsheets): list and
 * read them, make them, write cells and formatting, and change their
 * tabs. Answers link to where a sheet opens in the editor.
 */
@Service
class SheetTools(
  private val sheets: SheetRepository,
  @param:Lazy private val api: SheetAPI,
  private val web: WebProperties,
  private val address: InstallationAddress,
  private val mapper: ObjectMapper,
  private val tuning: Tuning = Tuning.DEFAULTS,
) {
  /**
   * Built once from the shared mapper. It parses a stored workbook into tabs for every tool, and
   * it turns typed text into a stored cell and a requested name into a tab name.
   */
  private val workbook = SheetWorkbook(mapper)

  /**
   * The list and read tools are offered to every scope. Create, write and tabs are added only when
   * scope.mayWrite, and run checks mayWrite again, so naming a tool that was not offered still
   * cannot write.
   */
  fun specs(scope: OrknuxScope): List<ToolSpec> {
    val tools =
      mutableListOf(
        ToolSpec(
          LIST,
          "The sheets in this workspace - spreadsheets kept in Design - the " +
            "one worked on last first: id, name, its tabs, how many cells " +
            "are filled, and where each opens.",
          emptyList(),
          "Lists the workspace's sheets (spreadsheets)",
        ),
      )
    tools +=
      ToolSpec(
        READ,
        "One sheet's cells, tab by tab, row by row: each filled cell with " +
          "what it shows and, for a formula or anything else not shown as " +
          "typed, what was typed (`typed`), and its formatting (`format`) " +
          "where it has any. Errors such as #DIV/0! are answered as they " +
          "are shown, with the reason where there is one. Narrow it to a " +
          "tab and a range such as A1:F40 for a large sheet. Answers links " +
          "to download it as .xlsx and each tab as .csv.",
        listOf(
          ToolParameterSpec("sheet", "The sheet's name, or its id.", true),
          ToolParameterSpec(
            "tab",
            "Only this tab, by name; every tab when left out.",
            false,
          ),
          ToolParameterSpec(
            "range",
            "Only these cells, such as A1:F40 or C:C; all of them " +
              "when left out.",
            false,
          ),
        ),
        "Reads one sheet's cells and values",
      )
    if (scope.mayWrite) {
      tools +=
        ToolSpec(
          CREATE,
          "Makes a sheet, empty or filled. A cell is addressed by column " +
            "and row (B4) and holds what a person would type: a number " +
            "(12.5, never 12,50 or 12%), text, TRUE or FALSE, or a formula " +
            "starting with = such as =SUM(B2:B9) or ='Other tab'!A1*2, in " +
            "Excel's function names with commas between arguments. Start " +
            "text with an apostrophe to keep it as typed: '0012. Answers " +
            "the sheet with its url - where it opens in the editor, to " +
            "give the person - and what each cell written now shows, with " +
            "any that came to an error.",
          listOf(
            ToolParameterSpec("name", "What it is called.", true),
            ToolParameterSpec(
              "tabs",
              "Its tabs, in order: " +
                "[{\"name\": \"Budget\", \"cells\": {\"A1\": \"Item\", " +
                "\"B2\": \"=SUM(B3:B9)\"}, " +
                "\"formats\": {\"A1\": {\"bold\": true}}}]. formats is " +
                "optional, by cell; $FORMAT_SAID One empty tab called Sheet1 " +
                "when left out.",
              false,
              TAB_LIST,
            ),
          ),
          "Makes a sheet (spreadsheet)",
        )
      tools +=
        ToolSpec(
          WRITE,
          "Writes cells in one tab of a sheet, keeping every cell not " +
            "named. Give cells by address, or rows - a grid of rows " +
            "written from at down and to the right, for a table - or " +
            "formats to format cells, or any of them at once. A cell is " +
            "addressed by column and row (B4) and holds what a person would " +
            "type: a number (12.5, never 12,50 or 12%), text, TRUE or " +
            "FALSE, or a formula starting with = such as =SUM(B2:B9) or " +
            "='Other tab'!A1*2, in Excel's function names with commas " +
            "between arguments. Start text with an apostrophe to keep it " +
            "as typed: '0012. An empty string clears a cell; its " +
            "formatting stays. Answers the sheet with its url - where it " +
            "opens in the editor, to give the person - and what each cell " +
            "written now shows, with any that came to an error.",
          listOf(
            ToolParameterSpec("sheet", "The sheet's name, or its id.", true),
            ToolParameterSpec(
              "tab",
              "The tab, by name; the first when left out.",
              false,
            ),
            ToolParameterSpec(
              "cells",
              "What to write, by address: {\"A1\": \"Total\", " +
                "\"B1\": \"=SUM(B2:B9)\"}.",
              false,
              CELL_MAP,
            ),
            ToolParameterSpec(
              "rows",
              "Rows of cells to write as a block: " +
                "[[\"Item\", \"Cost\"], [\"Rent\", \"1200\"]].",
              false,
              ROW_LIST,
            ),
            ToolParameterSpec(
              "at",
              "Where rows starts, its top left cell; A1 when left out.",
              false,
            ),
            ToolParameterSpec(
              "formats",
              "How to format cells, by cell or range: " +
                "{\"A1:D1\": {\"bold\": true, \"fill\": \"#fff2cc\"}, " +
                "\"D2:D9\": {\"number\": \"currency\", " +
                "\"currency\": \"zł\"}}. Only the keys given change; a " +
                "key given null or false is taken away, and a range given " +
                "null loses all its formatting. $FORMAT_SAID",
              false,
              FORMAT_MAP,
            ),
          ),
          "Writes cells in a sheet",
        )
      // widths is given as a plain object, because it mixes the optional tab name (a string) with
      // column letters mapped to numbers.
      tools +=
        ToolSpec(
          TABS_TOOL,
          "Adds, renames and removes a sheet's tabs, and sets how wide its " +
            "columns are. A tab removed takes its cells with it. A formula " +
            "naming a renamed tab is not rewritten: write it again. Answers " +
            "the sheet with its url - where it opens in the editor, to give " +
            "the person - and what each cell written now shows, with any " +
            "that came to an error.",
          listOf(
            ToolParameterSpec("sheet", "The sheet's name, or its id.", true),
            ToolParameterSpec("add", "Names of tabs to add at the end.", false, STRING_LIST),
            ToolParameterSpec(
              "rename",
              "Tabs to rename: [{\"from\": \"Sheet1\", \"to\": \"Budget\"}].",
              false,
              RENAME_LIST,
            ),
            ToolParameterSpec(
              "remove",
              "Names of tabs to remove; a sheet keeps at least one.",
              false,
              STRING_LIST,
            ),
            ToolParameterSpec(
              "widths",
              "Column widths in pixels for one tab, by letter: " +
                "{\"tab\": \"Budget\", \"A\": 220}. The first tab when " +
                "it names none.",
              false,
              mapOf("type" to "object"),
            ),
          ),
          "Adds, renames and removes a sheet's tabs",
        )
    }
    return tools
  }

  /**
   * Matches all five names whatever the scope; run decides what the scope may do.
   */
  fun handles(name: String) = name in NAMES

  fun run(
    scope: OrknuxScope,
    name: String,
    arguments: String,
  ): String = try {
    // Blank arguments are read as an empty object. JSON that cannot be parsed becomes null, and
    // the elvis returns the refusal as the value of the whole try.
    val asked =
      runCatching { mapper.readTree(arguments.ifBlank { "{}" }) }.getOrNull()
        ?: return refuse("The arguments are not JSON")
    // Order matters: LIST and READ are matched before the mayWrite check, so a read-only scope
    // reaches them. Any other name, even an unknown one, gets the read-only refusal first; a
    // read-only call to "orknux_nothing" never sees "There is no tool".
    when {
      name == LIST -> list(scope)
      name == READ -> withSheet(scope, asked) { read(it, asked) }
      !scope.mayWrite -> refuse(
        "This conversation may read what is here, but not change it",
      )
      name == CREATE -> create(scope, asked)
      name == WRITE -> withSheet(scope, asked) { write(it, asked) }
      name == TABS_TOOL -> withSheet(scope, asked) { tabs(it, asked) }
      else -> refuse("There is no tool called $name")
    }
  } catch (refused: SheetWorkbookInvalidException) {
    // A SheetWorkbookInvalidException thrown anywhere below (said, node, formatted, the address
    // check in write) ends as an ordinary refusal, not a failed call.
    refuse(refused.message ?: "That cannot be written")
  }

  /**
   * Sheets appear in the order the repository returns them.
   */
  private fun list(scope: OrknuxScope): String {
    val found =
      sheets
        .findByWorkspaceIdOrderByUpdatedAtDescIdDesc(scope.workspaceId)
        .map { sheet ->
          val view = api.view(sheet)
          mapOf(
            "id" to view.id,
            "name" to view.name,
            "tabs" to
              runCatching { workbook.read(view.workbook).map { tab -> tab.name } }
                .getOrDefault(emptyList()),
            "cells" to view.cellCount,
            "updatedAt" to view.updatedAt,
            "url" to link(view),
          )
        }
    return mapper.writeValueAsString(mapOf("sheets" to found))
  }

  private fun read(
    held: SheetView,
    asked: JsonNode,
  ): String {
    // The tab and the range are checked before any value is computed, so a bad argument is refused
    // without evaluating the sheet.
    val tabs = workbook.read(held.workbook)
    val only = text(asked.path("tab"))
    if (only != null) {
      // Tab names match without regard to case here and in tabIndex.
      if (tabs.none { tab -> tab.name.equals(only, true) }) {
        return refuse(
          "${held.name} has no tab $only; it has " +
            tabs.joinToString(", ") { tab -> tab.name },
        )
      }
    }
    val area = text(asked.path("range"))
    // A null range means every cell. A range that does not parse ends the read with a refusal
    // through the elvis return.
    val range =
      if (area == null) {
        null
      } else {
        Range.of(area)
          ?: return refuse(
            "$area is not a range; a range is like A1:F40, B:B or 3:3",
          )
      }
    // Every tab is passed in and computed is read by the same position as tabs, so the result for
    // one tab is computed[position].
    val computed = api.engine.values(tabs)
    // most caps the estimated answer size. spent is a running total across all tabs, and stoppedAt
    // names the first cell left out.
    val most = tuning.get(Tunable.SHEET_ANSWER_CHARACTERS)
    var spent = 0
    var stoppedAt: String? = null
    val of = tabs.withIndex()
    val pages =
      of.map { indexed ->
        val (position, tab) = indexed
        val result =
          if (only != null && !tab.name.equals(only, true)) {
            null
          } else {
            val values = computed[position].second
            val rendered = LinkedHashMap<String, Map<String, Any?>>()
            for ((address, typed) in SheetWorkbook.ordered(tab.cells)) {
              // Once stoppedAt is set, every later tab breaks at once and still appears, with its
              // name, index and csv link but an empty cells map.
              if (stoppedAt != null) break
              // Assumes every stored address parses. One that does not throws
              // IllegalArgumentException, which run does not catch.
              val at = requireNotNull(SheetCellAt.of(address))
              if (range != null && !range.holds(at)) continue
              // A cell with no computed value is left out of the answer.
              val value = values[address] ?: continue
              val cell = mutableMapOf<String, Any?>("shows" to value.shown)
              // typed is added only when it differs from what is shown. A formula such as
              // =SUM(B2:B3) shows its result and carries its text, while plain text shown as typed
              // carries only shows.
              if (typed != value.shown) cell["typed"] = typed
              // Type "e" marks an error value; why is added only when the engine gives a message.
              if (value.type == "e") value.message?.let { why -> cell["why"] = why }
              tab.formats[address]?.let { format -> cell["format"] = format.asMap() }
              // A rough JSON length: the address, plus for each entry its key, its value's text
              // and 6 for quotes and punctuation. Example: B4 holding {"shows": "12"} costs 2 + 5
              // + 2 + 6 = 15.
              val size = address.length + cell.entries.sumOf { (k, v) -> k.length + v.toString().length + 6 }
              // The first cell of the tab in progress is always kept, even over budget, so one
              // oversized cell still comes through. Example: with most 100 and spent 90, a
              // 20-character cell after others in Budget stops the read at Budget!thatAddress.
              if (spent + size > most && rendered.isNotEmpty()) {
                stoppedAt = "${tab.name}!$address"
                break
              }
              spent += size
              rendered[address] = cell
            }
            mapOf(
              "name" to tab.name,
              "index" to position,
              "cells" to rendered,
              "csv" to csvLink(held, position),
            )
          }
        result
      }.filterNotNull()
    val answer = mutableMapOf<String, Any?>(
      "id" to held.id,
      "name" to held.name,
      "revision" to held.revision,
      "tabs" to pages,
    )
    // The note names the first cell left out, so the caller can ask again with a range starting
    // there.
    stoppedAt?.let { answer["truncated"] = "The answer stopped before $it to stay short; read the rest with range." }
    answer["xlsx"] = "${base()}/api/sheets/${held.id}/export/xlsx"
    answer["url"] = link(held)
    return mapper.writeValueAsString(answer)
  }

  /**
   * The name is required. tabs are handed on as JSON {"tabs": [...]}, or as null when missing,
   * JSON null, blank or empty, since node gives null and takeIf drops an empty array.
   */
  private fun create(
    scope: OrknuxScope,
    asked: JsonNode,
  ): String {
    val title =
      text(asked.path("name")) ?: return refuse(
        "What is it called? Give it a name.",
      )
    val tabsToRead = node(asked.path("tabs"))?.takeIf { !it.isEmpty }
    val created =
      api.createSheet(
        scope.workspaceId,
        title,
        tabsToRead?.let { mapper.writeValueAsString(mapOf("tabs" to it)) },
      )
    // Every filled cell of the new sheet counts as written. Keys take the form "position!address",
    // such as "0!A1", which written splits back apart.
    val touched =
      workbook.read(created.workbook).withIndex()
        .flatMap { (at, tab) -> tab.cells.keys.map { address -> "$at!$address" } }
        .toSet()
    return written(created, touched)
  }

  private fun write(
    held: SheetView,
    asked: JsonNode,
  ): String {
    // With no tab named, tabIndex picks the first. It gives null only for a name that matches no
    // tab.
    val tabs = workbook.read(held.workbook)
    val at = tabIndex(tabs, text(asked.path("tab")))
    if (at == null) return refuse(noTab(held, tabs, text(asked.path("tab"))))
    val tab = tabs[at]
    val typed = LinkedHashMap<String, String>()
    node(asked.path("cells"))?.let { given ->
      if (!given.isObject) return refuse("Give cells as an object, from address to what it holds")
      // Each value goes through said, so an object or array value throws and ends as a refusal.
      for (cell in given.properties()) typed[cell.key] = said(cell.value)
    }
    // rows are added after cells into the same map. For an address given both ways, the rows value
    // wins, and the address keeps its first place in the order.
    node(asked.path("rows"))?.let { given ->
      if (!given.isArray) {
        return refuse("Give rows as a list of rows, each a list of cells")
      }
      // When at is missing, the block starts at column 0, row 0 (A1). When at is given but is not
      // a cell, the call is refused.
      val from =
        text(asked.path("at"))?.let { area -> SheetCellAt.of(area) }
          ?: if (text(asked.path("at")) != null) return refuse("${text(asked.path("at"))} is not a cell; at is one such as B4") else SheetCellAt(0, 0)
      repeat(given.size()) { down ->
        val row = given[down]
        if (!row.isArray) {
          return refuse("Row ${down + 1} of rows is not a list of cells")
        }
        // 16384 columns and 1048576 rows are the xlsx grid limits. Starting at column 16383 (XFD)
        // with a row of two cells, the second reaches 16384 and the whole call is refused before
        // anything is saved.
        repeat(row.size()) { across ->
          if (from.column + across >= 16384 ||
            from.row + down >= 1048576
          ) {
            return refuse("rows runs past the last column or row a sheet has")
          }
          // Row-major: starting at B4, [["Item", "Cost"], ["Rent", "1200"]] writes B4, C4, then
          // B5, C5.
          typed[SheetCellAt(from.column + across, from.row + down).name] = said(row[across])
        }
      }
    }
    val formatting = node(asked.path("formats"))?.let { given ->
      if (!given.isObject) return refuse("Give formats as an object, from a cell or range to its formatting")
      // formatted gives null only when a range covers more cells than SHEET_CELLS_MOST.
      formatted(tab, given) ?: return refuse(tooWide(given))
    }
    // At least one of cells, rows or formats has to give something to write.
    if (typed.isEmpty() && formatting == null) {
      return refuse("Nothing to write: give cells, rows or formats")
    }
    // A copy, so the parsed tab is left as it was until tab.copy builds the new one.
    val cells = LinkedHashMap(tab.cells)
    val touched = LinkedHashSet<String>()
    for ((address, text) in typed) {
      // Addresses from cells are checked here; those built from rows come from SheetCellAt and
      // need no check.
      val cell =
        SheetCellAt.of(address)
          ?: throw SheetWorkbookInvalidException("$address is not a cell; a cell is a column and a row, such as B4")
      // The cell is cleared, then holds what workbook.cell makes of the text, if anything.
      cells -= cell.name
      // The key stored is the name workbook.cell hands back. When it gives null, the cell stays
      // removed. Only the cells map changes, so the cell's formats stay.
      val canonical = workbook.cell(cell.name, text, tab.name)
      if (canonical != null) cells[canonical.first] = canonical.second
      // Recorded under the tab's position and the parsed name, so written can find the cell's new
      // value.
      touched += "$at!${cell.name}"
    }
    val wrote =
      tab.copy(cells = cells, formats = formatting ?: tab.formats)
    val next = tabs.toMutableList()
    next[at] = wrote
    // The whole tab list is saved, with every other tab as it was read.
    return written(api.saveTabs(held.id, next), touched)
  }

  /** The tab's formats with the given ones laid over them; null when a range is too large. */
  private fun formatted(
    tab: SheetTab,
    given: JsonNode,
  ): Map<String, SheetCellFormat>? {
    // The cap applies to each range on its own.
    val most = tuning.get(Tunable.SHEET_CELLS_MOST)
    val formats = LinkedHashMap(tab.formats)
    // Every key is read as a range, a lone cell such as A1 as 1x1. A key that does not parse
    // throws and ends as a refusal.
    for ((said, format) in given.properties()) {
      val range =
        Range.of(said)
          ?: throw SheetWorkbookInvalidException("$said in formats is not a cell or a range; a range is like A1:D9")
      // Checked before any cell of the range is touched. A:A is 1 × 1048576 = 1048576 cells.
      // Ranges applied before it are thrown away with the copy when null is returned.
      if (range.size > most) return null
      for (row in range.rows) {
        for (column in range.columns) {
          val name = SheetCellAt(column, row).name
          val now =
            if (format.isNull) {
              SheetCellFormat.NONE
            } else {
              // Laid over the cell's current formatting, or over NONE when it has none, so only
              // the keys given change.
              SheetFormats.patch(formats[name] ?: SheetCellFormat.NONE, format, "$name in tab ${tab.name}")
            }
          // The map keeps only cells that still have some formatting.
          if (now.isEmpty()) formats.remove(name) else formats[name] = now
        }
      }
    }
    return formats
  }

  /**
   * Lists every key given, not only the one that was too large.
   */
  private fun tooWide(given: JsonNode) =
    "A range in formats covers more cells than a sheet holds formatting for (" +
      tuning.get(Tunable.SHEET_CELLS_MOST) + "); format the cells that are used: " +
      given.propertyNames().joinToString(", ")

  private fun tabs(
    held: SheetView,
    asked: JsonNode,
  ): String {
    // Steps run in a fixed order: remove, rename, add, widths. Each sees the tabs the previous one
    // left, so widths may name a tab added in the same call. Any refusal returns before saveTabs,
    // so a call is saved whole or not at all.
    val tabs = workbook.read(held.workbook).toMutableList()
    var changed = false
    for (gone in strings(asked.path("remove"))) {
      val at = tabIndex(tabs, gone) ?: return refuse(noTab(held, tabs, gone))
      // Checked before each removal. Removing A and B from a sheet with only A and B removes A,
      // refuses at B, and saves nothing.
      if (tabs.size == 1) {
        return refuse("A sheet keeps at least one tab; $gone is its last")
      }
      tabs.removeAt(at)
      changed = true
    }
    node(asked.path("rename"))?.let { given ->
      if (!given.isArray)
        return refuse("Give rename as a list of {from, to}")
      for (pair in given) {
        val from =
          text(pair.path("from"))
            ?: return refuse("Each tab in rename needs from, the name it has")
        val at = tabIndex(tabs, from) ?: return refuse(noTab(held, tabs, from))
        // The tab's own name is left out of the names taken, so renaming a tab to its own name in
        // another case does not clash with itself.
        val taken = tabs.filterIndexed { index, _ -> index != at }.map { tab -> tab.name.lowercase() }.toSet()
        val to = text(pair.path("to"))
        tabs[at] = tabs[at].copy(name = workbook.tabName(to, taken, at))
        changed = true
      }
    }
    strings(asked.path("add")).forEach { added ->
      if (tabs.size >= 50) {
        return refuse("A sheet holds at most 50 tabs")
      }
      val taken = tabs.map { tab -> tab.name.lowercase() }.toSet()
      tabs.add(SheetTab(workbook.tabName(added, taken, tabs.size), emptyMap()))
      changed = true
    }
    node(asked.path("widths"))?.let { given ->
      if (!given.isObject)
        return refuse("Give widths as an object, from column letter to pixels")
      // With no tab named, tabIndex picks the first tab.
      val at =
        tabIndex(tabs, text(given.path("tab")))
          ?: return refuse(noTab(held, tabs, text(given.path("tab"))))
      val widths = LinkedHashMap(tabs[at].widths)
      for (entry in given.properties().filter { entry -> entry.key != "tab" }) {
        // The key is parsed and written back through columnName, so the stored key is the column's
        // own name, not the text as given.
        val column =
          SheetCellAt
            .columnOf(entry.key.trim())
            ?.let { SheetCellAt.columnName(it) }
            ?: return refuse("${entry.key} is not a column")
        val pixels = entry.value
        if (!pixels.isNumber) {
          return refuse("The width of column ${entry.key} has to be a number of pixels")
        }
        // Truncated, then kept between 16 and 2000: 10 becomes 16, 250.7 becomes 250 and 5000
        // becomes 2000.
        widths[column] = pixels.asDouble().toInt().coerceIn(16, 2000)
      }
      tabs[at] = tabs[at].copy(widths = widths)
      changed = true
    }
    if (!changed) {
      return refuse("Nothing to change: give add, rename, remove or widths")
    }
    // Nothing is marked touched, so written computes no values and the answer has no wrote.
    return written(api.saveTabs(held.id, tabs), emptySet())
  }

  private fun written(
    saved: SheetView,
    touched: Set<String>,
  ): String {
    val tabs = workbook.read(saved.workbook)
    // The engine runs only when some cell was written.
    val computed = if (touched.isEmpty()) emptyList() else api.engine.values(tabs)
    // Cells written on several tabs, as a new sheet's, are named with their tab: Budget!B4.
    val several = touched.mapTo(HashSet()) { it.substringBefore('!') }.size > 1
    // Each "position!address" is split once at the first '!'. A cell with no computed value, such
    // as one that was cleared, is left out by mapNotNull.
    val wrote =
      touched.mapNotNull { location ->
        val (at, address) = location.split('!', limit = 2)
        computed.getOrNull(at.toInt())?.second?.get(address)?.let { value ->
          (if (several) "${tabs[at.toInt()].name}!$address" else address) to value
        }
      }
    val answer =
      mutableMapOf<String, Any?>(
        "id" to saved.id,
        "name" to saved.name,
        "revision" to saved.revision,
        "tabs" to tabs.map { tab -> tab.name },
      )
    answer["cells"] = saved.cellCount
    if (wrote.isNotEmpty()) {
      answer["wrote"] = wrote.associate { (address, value) -> address to value.shown }
      // Each error reads as what it shows, then the message when there is one, joined by ": ",
      // such as "#DIV/0!: reason".
      val wrong = wrote.filter { (_, value) -> value.type == "e" }
      if (wrong.isNotEmpty()) {
        answer["errors"] =
          wrong.associate { (address, value) ->
            address to
              listOfNotNull(value.shown, value.message).joinToString(": ")
          }
      }
    }
    answer["url"] = link(saved)
    return mapper.writeValueAsString(answer)
  }

  /**
   * The named sheet, by name or id, from this workspace - nothing from
   * another workspace, whatever its name.
   */
  private fun withSheet(
    scope: OrknuxScope,
    asked: JsonNode,
    then: (SheetView) -> String,
  ): String {
    val named =
      text(asked.path("sheet"))
        ?: return refuse("Which sheet? Give its name or id; orknux_sheets lists them.")
    // A sheet matches by name without regard to case, or by its id as exact text. Two sheets both
    // called Budget are refused, and the caller has to use the id.
    val matches =
      sheets
        .findByWorkspaceIdOrderByUpdatedAtDescIdDesc(scope.workspaceId)
        .filter { sheet ->
          sheet.name.equals(named, true) || sheet.id?.toString() == named
        }
    return when {
      matches.isEmpty() ->
        refuse("There is no sheet called $named here; orknux_sheets lists them")
      matches.size > 1 -> refuse("More than one sheet is called $named; use its id")
      else -> then(api.view(matches.single()))
    }
  }

  private fun tabIndex(
    tabs: List<SheetTab>,
    named: String?,
  ): Int? {
    // No name picks the first tab; a name that matches none gives null.
    if (named == null) return 0
    return tabs.indexOfFirst { tab ->
      tab.name.equals(named, true)
    }.takeIf { position -> position >= 0 }
  }

  private fun noTab(
    held: SheetView,
    tabs: List<SheetTab>,
    named: String?,
  ) = "${held.name} has no tab $named; it has " +
    tabs.joinToString(", ") { tab -> tab.name }

  /**
   * A cell's content as typed: text as it is, a boolean as TRUE or
   * FALSE, a number as its text, null or missing as empty; anything
   * else is refused.
   */
  private fun said(node: JsonNode): String =
    when {
      node.isNull || node.isMissingNode -> ""
      node.isString -> node.stringValue()
      node.isBoolean -> if (node.booleanValue()) "TRUE" else "FALSE"
      node.isNumber -> node.asText()
      else ->
        throw SheetWorkbookInvalidException(
          "a cell holds text or a number, not ${node.nodeType.name.lowercase()}",
        )
    }

  /**
   * A nested JSON value - the cells object, a tabs array - as a node.
   * A string is read as JSON and refused when it is not JSON; a blank
   * one is taken as nothing.
   */
  private fun node(node: JsonNode): JsonNode? {
    // Missing or JSON null is nothing. A node that is not a string is used as it is.
    if (node.isMissingNode || node.isNull) return null
    if (!node.isString) return node
    val text = node.stringValue().trim()
    if (text.isEmpty()) return null
    // Lets a client send a nested object or array as a JSON string, such as "{\"A1\": \"x\"}".
    // Plain text that does not parse is refused.
    return runCatching { mapper.readTree(text) }.getOrNull()
      ?: throw SheetWorkbookInvalidException("JSON was expected and got text")
  }

  /** One name, or a list of them, or a JSON list written as a string. */
  private fun strings(node: JsonNode): List<String> {
    val given = node(node) ?: return emptyList()
    return when {
      // Each element goes through text, so blank elements and elements that are neither text nor
      // numbers are dropped.
      given.isArray -> (0 until given.size()).mapNotNull { position -> text(given[position]) }
      else -> listOfNotNull(text(given))
    }
  }

  private fun text(node: JsonNode): String? =
    when {
      // Text is trimmed and blank text is null. A number is given as its text, so an id sent as a
      // number still matches.
      node.isString ->
        node
          .stringValue()
          ?.trim()
          ?.takeIf { text -> text.isNotEmpty() }
      node.isNumber -> node.asText()
      else -> null
    }

  private fun link(view: SheetView) =
    "${base()}/workspace/${view.workspaceId}/design/sheets/${view.id}"

  private fun csvLink(
    view: SheetView,
    tab: Int,
  ) = "${base()}/api/sheets/${view.id}/export/csv?tab=$tab"

  /**
   * Uses the installation address when it has one. Otherwise it uses the first allowed origin
   * without trailing slashes, and with neither, the links start at the path.
   */
  private fun base() =
    address.base().ifEmpty { web.allowedOrigins.firstOrNull()?.trimEnd('/') ?: "" }

  /**
   * A refusal is an ordinary answer with an error key, not an exception.
   */
  private fun refuse(says: String) = mapper.writeValueAsString(mapOf("error" to says))

  /**
   * A rectangle of cells: an A1 range, a whole-column range like
   * C:C, a whole-row range like 3:3, or one cell as a 1x1 range.
   */
  private data class Range(
    val columns: IntRange,
    val rows: IntRange,
  ) {
    fun holds(at: SheetCellAt) = at.column in columns && at.row in rows

    // Long, because a whole-row range is 16384 × 1048576 = 17179869184 cells, more than an Int
    // holds.
    val size get() = (columns.last - columns.first + 1).toLong() * (rows.last - rows.first + 1)

    companion object {
      private val COLUMNS = Regex("""^([A-Za-z]{1,3}):([A-Za-z]{1,3})$""")
      private val ROWS = Regex("""^([0-9]{1,7}):([0-9]{1,7})$""")

      /** Null when it is not a range; a lone cell is 1x1. */
      fun of(said: String): Range? {
        // Anything up to the first '!' is dropped, so Budget!A1:B2 reads as A1:B2; the tab it
        // names is not checked.
        val text = said.trim().substringAfter('!')
        // A whole-column range takes every row, with its ends put in order, so D:B covers B
        // through D.
        COLUMNS.matchEntire(text)?.let { hit ->
          val from = SheetCellAt.columnOf(hit.groupValues[1]) ?: return null
          val to = SheetCellAt.columnOf(hit.groupValues[2]) ?: return null
          return Range(
            minOf(from, to)..maxOf(from, to),
            0 until 1048576,
          )
        }
        ROWS.matchEntire(text)?.let { hit ->
          val from = hit.groupValues[1].toInt() - 1
          val to = hit.groupValues[2].toInt() - 1
          if (from < 0 || to < 0) return null
          return Range(
            0 until 16384,
            minOf(from, to)..maxOf(from, to),
          )
        }
        val corners = text.split(':')
        // More than one colon is not a range. With no colon, the one cell is both corners.
        if (corners.size > 2) return null
        val from = SheetCellAt.of(corners[0]) ?: return null
        val to = SheetCellAt.of(corners.getOrElse(1) { corners[0] }) ?: return null
        return Range(
          minOf(from.column, to.column)..maxOf(from.column, to.column),
          minOf(from.row, to.row)..maxOf(from.row, to.row),
        )
      }
    }
  }

  companion object {
    const val LIST = "orknux_sheets"
    const val READ = "orknux_sheet"
    const val CREATE = "orknux_create_sheet"
    const val WRITE = "orknux_write_sheet_cells"
    const val TABS_TOOL = "orknux_change_sheet_tabs"

    /** The tools that work a sheet by name. */
    val EDITING = setOf(READ, WRITE, TABS_TOOL)
    /**
     * Every tool handled here; handles checks against it.
     */
    val NAMES = setOf(LIST, READ, CREATE, WRITE, TABS_TOOL)

    private const val SHEET = "sheet"
    private const val TAB = "tab"
    private const val TABS = "tabs"
    private const val RANGE = "range"
    private const val CELLS = "cells"
    private const val ROWS = "rows"
    private const val AT = "at"
    private const val ADD = "add"
    private const val RENAME = "rename"
    private const val REMOVE = "remove"
    private const val WIDTHS = "widths"
    private const val FORMATS = "formats"

    /** How the tools describe a cell's formatting. */
    private val FORMAT_SAID =
      "A cell's formatting holds any of: bold, italic, underline, strike " +
        "and wrap (true or false); color and fill (#rrggbb, the words and " +
        "the cell behind them); align (${SheetFormats.ALIGNS.joinToString(", ")}); " +
        "number (${SheetFormats.NUMBERS.joinToString(", ")} or general), " +
        "which changes only how a number is shown, never what it is - write " +
        "0.25 and format it as percent to show 25%; decimals (places after " +
        "the point); currency (its symbol, such as zł or €; \$ when left out); " +
        "border (all, none, or a list of the sides to draw a line along: " +
        "${SheetFormats.SIDES.joinToString(", ")} - an outline round a range is its edge " +
        "cells' outer sides); borderColor (#rrggbb, black when left out); and " +
        "ungrouped (true to write a number or currency with no comma between " +
        "thousands, as 2024 rather than 2,024)."

    private const val CELLS_SAID =
      "A cell is addressed by column and row (B4) and holds what a person would type: a number " +
        "(12.5, never 12,50 or 12%), text, TRUE or FALSE, or a formula starting with = such as " +
        "=SUM(B2:B9) or ='Other tab'!A1*2, in Excel's function names with commas between " +
        "arguments. Start text with an apostrophe to keep it as typed: '0012."

    private const val ANSWERED =
      "Answers the sheet with its url - where it opens in the editor, to give the person - and " +
        "what each cell written now shows, with any that came to an error."

    /** The JSON schema of one cell's formatting. */
    private val FORMAT: Map<String, Any> =
      mapOf(
        "type" to listOf("object", "null"),
        "properties" to
          mapOf(
            "bold" to mapOf("type" to "boolean"),
            "italic" to mapOf("type" to "boolean"),
            "underline" to mapOf("type" to "boolean"),
            "strike" to mapOf("type" to "boolean"),
            "wrap" to mapOf("type" to "boolean"),
            "color" to mapOf("type" to "string"),
            "fill" to mapOf("type" to "string"),
            "align" to mapOf("type" to "string", "enum" to SheetFormats.ALIGNS),
            "number" to mapOf("type" to "string", "enum" to SheetFormats.NUMBERS + "general"),
            "decimals" to mapOf("type" to "integer"),
            "currency" to mapOf("type" to "string"),
            "border" to
              mapOf(
                "type" to listOf("array", "string"),
                "items" to mapOf("type" to "string", "enum" to SheetFormats.SIDES),
              ),
            "borderColor" to mapOf("type" to "string"),
            "ungrouped" to mapOf("type" to "boolean"),
          ),
      )

    /**
     * Maps any key, a cell or a range, to one cell's formatting. FORMAT also allows null, which
     * clears the range.
     */
    private val FORMAT_MAP = mapOf("type" to "object", "additionalProperties" to FORMAT)
    private val STRING_LIST =
      mapOf("type" to "array", "items" to mapOf("type" to "string"))
    /**
     * Each cell value may be a string, a number or a boolean; said turns the last two into text.
     */
    private val CELL_MAP =
      mapOf(
        "type" to "object",
        "additionalProperties" to mapOf("type" to listOf("string", "number", "boolean")),
      )
    /**
     * A list of rows, each a list of cell values of the same kinds as CELL_MAP.
     */
    private val ROW_LIST =
      mapOf(
        "type" to "array",
        "items" to mapOf("type" to "array", "items" to mapOf("type" to listOf("string", "number", "boolean"))),
      )
    /**
     * Each tab as create takes it: a name, cells by address, and formats by cell or range.
     */
    private val TAB_LIST =
      mapOf(
        "type" to "array",
        "items" to
          mapOf(
            "type" to "object",
            "properties" to
              mapOf(
                "name" to mapOf("type" to "string"),
                "cells" to CELL_MAP,
                "formats" to FORMAT_MAP,
              ),
          ),
      )
    /**
     * A list of {from, to} pairs; tabs requires from in each and refuses a pair without it.
     */
    private val RENAME_LIST =
      mapOf(
        "type" to "array",
        "items" to
          mapOf(
            "type" to "object",
            "properties" to
              mapOf(
                "from" to mapOf("type" to "string"),
                "to" to mapOf("type" to "string"),
              ),
          ),
      )
  }
}
