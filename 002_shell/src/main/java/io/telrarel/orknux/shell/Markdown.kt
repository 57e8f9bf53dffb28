package io.telrarel.orknux.shell

/**
 * Prints the model's markdown as it streams.
 *
 * The answer arrives one fragment at a time and we do not know what is
 * coming next, so this cannot parse a whole message. It renders what
 * is certain and buffers the smallest possible amount of what is not: a
 * partial line, or the rows of a table until the table ends.
 *
 * Tables cannot stream properly — column widths are not known until every
 * row has arrived — so they are held until they finish.
 */
class Markdown(private val theme: Theme, private val width: () -> Int = { 100 }, private val links: Links = Links(false, null)) {

  private val pending = StringBuilder()
  // Link targets seen in the text: `[text](url)`, bare `url`, and code spans
  // that name a file. Each target is kept once, with the label it first had.
  private val mutableFound = mutableListOf<Pair<String, String>>()

  /** Targets seen so far, in the order they appeared. */
  val found: List<Pair<String, String>> get() = mutableFound

  private fun remember(label: String, url: String) {
    // Stored resolved; a target already seen is not added again.
    val url = links.absolute(url)
    // Comparison uses the resolved target, so relative and absolute forms of one target are kept
    // once.
    if (mutableFound.none { it.second == url }) mutableFound += label to url
  }
  private var inFence = false
  // Buffered raw lines of the table we are in the middle of.
  private val table: MutableList<String> = mutableListOf()

  /**
   * Takes the next fragment, returns everything that is now safe to print.
   * Output is empty while a line or a table is still incomplete — that is
   * expected, not a stall.
   */
  fun feed(piece: String): String {
    pending.append(piece)
    val out = StringBuilder()
    while (true) {
      val newline = pending.indexOf("\n")
      if (newline < 0) break
      // A CRLF stream leaves a trailing "\r" on each line. It is stripped so it does not end up in
      // cells or styled text.
      val raw = pending.substring(0, newline).removeSuffix("\r")
      pending.delete(0, newline + 1)

      // The fence check comes first: inside a code block a line starting with a pipe is code, so
      // it is printed, not buffered as a table row.
      val bufferingTable = !inFence && raw.trimStart().startsWith("|")
      if (bufferingTable) {
        table += raw
        continue
      }
      // Any line that is not a row ends the table, so the buffered table is drawn before this line
      // to keep the output in order.
      out.append(flushTable())
      out.append(line(raw)).append('\n')
    }
    return out.toString()
  }

  /** Call once when the stream ends: an unterminated line or a trailing table still has to print. */
  fun finish(): String {
    // The last row usually arrives without its newline: `| Hi | 3 |` on the
    // final fragment. Move it into the table rather than printing it as a line.
    val last = pending.toString().removeSuffix("\r")
    // This uses the same fence test as feed, so a trailing pipe line inside an unclosed code block
    // still prints as code.
    if (!inFence && last.trimStart().startsWith("|")) {
      table += last
      pending.setLength(0)
    }

    val tail = buildString {
      append(flushTable())
      if (pending.isNotEmpty()) appendLine(line(pending.toString()))
    }
    pending.setLength(0)
    // Fence state is reset so the next message does not start inside a code block left open by
    // this one.
    inFence = false
    return tail
  }

  /** Convenience for callers that already hold the whole text. */
  fun render(text: String): String = feed(text) + finish()

  private fun line(raw: String): String {
    val trimmed = raw.trimStart()

    if (trimmed.startsWith("```") || trimmed.startsWith("~~~")) {
      // Either fence style toggles the same flag, so "~~~" can close a block opened with "```".
      inFence = !inFence
      val label = trimmed.drop(3).trim()
      // An opening fence shows its language, if any, as a muted note.
      return if (inFence && label.isNotEmpty()) theme.muted("  $label") else ""
    }

    if (inFence) return "  " + theme.code(raw)

    if (trimmed.isEmpty()) return ""

    Regex("^(#{1,6})\\s+(.*)$").find(trimmed)?.let { match ->
      val level = match.groupValues[1].length
      val text = inline(match.groupValues[2])
      return if (level <= 2) theme.bold(theme.accent(text)) else theme.bold(text)
    }

    if (Regex("^([-*_])(\\s*\\1){2,}\\s*$").matches(trimmed)) {
      // The rule follows the terminal width but stays between 10 and 80 characters.
      return theme.muted("─".repeat(width().coerceIn(10, 80)))
    }

    if (trimmed.startsWith(">")) {
      return theme.muted("│ ") + theme.muted(inline(trimmed.removePrefix(">").trimStart()))
    }

    // The leading indent is kept, plus two spaces, so nested list items stay nested.
    val indent = raw.length - trimmed.length
    Regex("^[-*+]\\s+(\\[([ xX])]\\s+)?(.*)$").find(trimmed)?.let { match ->
      val box = when (match.groupValues[2]) {
        "" -> if (match.groupValues[1].isEmpty()) theme.accent("•") else theme.accent("☐")
        " " -> theme.accent("☐")
        else -> theme.success("☑")
      }
      val content = match.groupValues[3]
      return " ".repeat(indent + 2) + box + " " + inline(content)
    }
    Regex("^(\\d+)[.)]\\s+(.*)$").find(trimmed)?.let { match ->
      return " ".repeat(indent + 2) + theme.accent(match.groupValues[1] + ".") + " " + inline(match.groupValues[2])
    }

    return inline(raw)
  }

  // ── tables ────────────────────────────────────────────────────────────────

  private fun flushTable(): String {
    if (table.isEmpty()) return ""
    val rows = table.toList()
    table.clear()

    val header = rows[0]
    val separator = rows.getOrNull(1)
      ?.let { cells(it) }
      ?.takeIf { row -> row.isNotEmpty() && row.all { cell -> cell.trim().matches(Regex("^:?-{1,}:?$")) } }

    // A pipe at the start of a line is often a command or quoted text, not a
    // table. With no separator row there is nothing to prove it is one, so
    // print the lines as they came instead of boxing up whatever they are.
    if (separator == null) {
      // Rows that are not a table still get inline markup, like any other line.
      return rows.joinToString("") { inline(it) + "\n" }
    }
    // The separator row only carries alignment and is not drawn as data.
    val body = listOf(header) + rows.drop(2)

    val grid = body.map { row -> cells(row).map { inline(it.trim()) } }
    val align = separator.map { cell ->
      val marker = cell.trim()
      when {
        marker.startsWith(":") && marker.endsWith(":") -> Align.CENTRE
        marker.endsWith(":") -> Align.RIGHT
        else -> Align.LEFT
      }
    }

    return drawTable(grid, align)
  }

  private fun cells(row: String): MutableList<String> {
    val cells = mutableListOf<String>()
    val current = StringBuilder()
    var inCode = false
    val text = row.trim()
    var i = 0
    while (i < text.length) {
      val c = text[i]
      when {
        // An escaped pipe becomes a literal pipe in the cell. The extra increment skips the pipe
        // so it is not read as a divider.
        c == '\\' && i + 1 < text.length && text[i + 1] == '|' -> { current.append('|'); i++ }
        c == '`' -> { inCode = !inCode; current.append(c) }
        // A pipe inside a code span stays in the cell and does not split it.
        c == '|' && !inCode -> { cells += current.toString(); current.setLength(0) }
        else -> current.append(c)
      }
      i++
    }
    cells += current.toString()

    // A row written with outer pipes produces an empty cell at each end.
    if (text.startsWith("|")) cells.removeAt(0)
    // Only a blank final cell is dropped. A row ending "| x|" with content before the pipe keeps
    // it.
    if (text.endsWith("|") && cells.isNotEmpty() && cells.last().isBlank()) cells.removeAt(cells.lastIndex)
    return cells
  }


  private enum class Align { LEFT, CENTRE, RIGHT }

  private fun wrap(text: String, width: Int): List<String> {
    val lines = mutableListOf<String>()
    var line = StringBuilder()
    text.split(Regex("\\s+")).filter { it.isNotEmpty() }.forEach { word ->
      var rest = word
      // A token wider than the whole column cannot be moved to a new line and
      // fit; split it rather than produce a row that overflows the table.
      while (rest.length > width) {
        if (line.isNotEmpty()) { lines += line.toString(); line = StringBuilder() }
        lines += rest.take(width)
        rest = rest.drop(width)
      }
      if (rest.isNotEmpty()) {
        if (line.isNotEmpty() && line.length + 1 + rest.length > width) { lines += line.toString(); line = StringBuilder() }
        if (line.isNotEmpty()) line.append(' ')
        line.append(rest)
      }
    }
    // Empty or all-whitespace text still yields one empty line, so the cell keeps a row in the
    // table.
    if (line.isNotEmpty() || lines.isEmpty()) lines += line.toString()
    return lines
  }

  private fun drawTable(rows: List<List<String>>, align: List<Align>): String {
    // A row may have fewer or more cells than the separator. The column count takes the larger,
    // and missing cells are filled with "".
    val columns = maxOf(rows.maxOf { it.size }, align.size)
    val grid = rows.map { row -> List(columns) { row.getOrElse(it) { "" } } }

    val widths = IntArray(columns) { c ->
      grid.maxOf { visibleLength(it[c]) }.coerceAtLeast(1)
    }

    // Borders take 3 * columns + 1 characters (`│ cell │ cell │` — every side
    // and every divider spaced). What remains is what the cells can share,
    // and no column is shrunk below three characters.
    val room = (width() - 1 - (3 * columns + 1)).coerceAtLeast(columns * 3)
    // This trims one character at a time from whichever column is currently widest, so wide
    // columns give up space before narrow ones are touched.
    while (widths.sum() > room) {
      val widest = widths.indices.maxBy { widths[it] }
      // The widest column is already at the minimum of three, so every column is, and the table is
      // allowed to overflow.
      if (widths[widest] <= 3) break
      widths[widest]--
    }

    val out = StringBuilder()
    fun rule(left: String, joint: String, right: String) {
      out.appendLine(theme.muted(left + widths.joinToString(joint) { "─".repeat(it + 2) } + right))
    }

    // Width is measured with visibleLength so that colour codes added by inline do not count
    // toward the column.
    fun cellLines(text: String, width: Int): List<String> =
      if (visibleLength(text) <= width) listOf(text) else wrap(stripAnsi(text), width)

    rule("┌", "┬", "┐")
    grid.forEachIndexed { r, row ->
      // Wrapping would cut inside styled runs, so a cell that has to wrap
      // loses its colour.
      val wrapped = row.mapIndexed { c, cell -> cellLines(cell, widths[c]) }
      val height = wrapped.maxOf { it.size }
      for (line in 0 until height) {
        out.append(theme.muted("│"))
        wrapped.forEachIndexed { c, parts ->
          val cell = parts.getOrElse(line) { "" }
          val drawn = pad(cell, widths[c], align.getOrElse(c) { Align.LEFT })
          out.append(' ').append(if (r == 0) theme.bold(drawn) else drawn).append(' ').append(theme.muted("│"))
        }
        out.appendLine()
      }
      // The header divider is drawn only when body rows follow.
      if (r == 0 && grid.size > 1) rule("├", "┼", "┤")
    }
    rule("└", "┴", "┘")
    return out.toString()
  }

  private fun pad(text: String, width: Int, how: Align): String {
    val gap = (width - visibleLength(text)).coerceAtLeast(0)
    return when (how) {
      Align.LEFT -> text + " ".repeat(gap)
      Align.RIGHT -> " ".repeat(gap) + text
      // An odd gap puts the extra space on the right. A gap of 5 gives 2 spaces left and 3 right.
      Align.CENTRE -> " ".repeat(gap / 2) + text + " ".repeat(gap - gap / 2)
    }
  }

  // ── inline markup ─────────────────────────────────────────────────────────

  /**
   * A bare URL, read greedily and then walked back over the punctuation a
   * sentence wraps around it. `(https://site.example/x).` should link the page,
   * not carry its brackets — and a URL ending in `)` that closes a bracket it
   * opened should keep it. So a closing paren is only dropped while the URL
   * has more closing parens than opening ones.
   */
  private fun bareUrl(text: String, start: Int): String {
    var end = start
    while (end < text.length && !text[end].isWhitespace() && text[end] !in "<>\"'`") end++
    var url = text.substring(start, end)
    while (url.isNotEmpty()) {
      val last = url.last()
      if (last in ".,;:!?]") { url = url.dropLast(1); continue }
      if (last == ')') {
        val opens = url.count { it == '(' }
        val closes = url.count { it == ')' }
        if (opens < closes) { url = url.dropLast(1); continue }
      }
      break
    }
    return url
  }

  /** Bold, italic, code spans, links, and bare URLs. Everything else passes through untouched. */
  fun inline(text: String): String {
    val out = StringBuilder()
    var i = 0
    while (i < text.length) {
      val c = text[i]

      // A backtick with no closing partner falls through and prints as itself.
      if (c == '`') {
        val end = text.indexOf('`', i + 1)
        if (end > i) {
          val code = text.substring(i + 1, end)
          // A code span holding a file path becomes a link to that file and
          // is remembered with the other links.
          val target = Links.fileTarget(code)
          if (target != null) { remember(code, target); out.append(links.link(code, target) { s -> theme.code(s) }) }
          else                out.append(theme.code(code))
          i = end + 1; continue
        }
      }

      if (text.startsWith("**", i) || text.startsWith("__", i)) {
        val marker = text.substring(i, i + 2)
        val end = text.indexOf(marker, i + 2)
        // end > i + 2 rejects an empty pair such as "****", which prints literally instead.
        if (end > i + 2) { out.append(theme.bold(inline(text.substring(i + 2, end)))); i = end + 2; continue }
      }

      // A space straight after the marker keeps `2 * 3 * 4` and stray
      // asterisks from turning into emphasis.
      if (c == '*' && i + 1 < text.length && text[i + 1] != ' ') {
        val end = text.indexOf('*', i + 1)
        // The closing star must not follow a space, matching the rule for the opening star.
        if (end > i + 1 && text[end - 1] != ' ') {
          out.append(theme.italic(text.substring(i + 1, end)))
          i = end + 1; continue
        }
      }

      if (c == '[') {
        Regex("^\\[([^\\]]+)]\\(([^)\\s]+)\\)").find(text.substring(i))?.let { match ->
          val label = match.groupValues[1]
          val target = match.groupValues[2]
          // Deduplicated by target, not label: labels like `[here]` repeat,
          // distinct URLs rarely do.
          remember(label, target)
          out.append(links.link(label, target) { s -> theme.underline(theme.accent(s)) })
          i += match.value.length; continue
        }
      }

      // A bare http(s) URL is not markdown, so without this it would print as
      // plain text. Bound it at whitespace and the characters that end a URL
      // in prose, then drop only the trailing punctuation.
      if (c == 'h' && (i == 0 || !text[i - 1].isLetterOrDigit()) && (text.startsWith("http://", i) || text.startsWith("https://", i))) {
        val trimmed = bareUrl(text, i)
        if (trimmed.length > "https://".length) {
          remember(trimmed, trimmed)
          // Label and target are the same string: a bare URL says where it
          // goes. Coloured to read as a link.
          out.append(links.link(trimmed, trimmed) { s -> theme.underline(theme.accent(s)) })
          i += trimmed.length; continue
        }
      }

      out.append(c)
      i++
    }
    return out.toString()
  }

}
