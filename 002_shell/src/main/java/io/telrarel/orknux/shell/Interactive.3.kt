package io.telrarel.orknux.shell

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.jline.reader.Candidate
import org.jline.reader.Completer
import org.jline.reader.LineReader
import org.jline.terminal.Terminal

class Interactive(
  private val terminal: Terminal,
  private val api: Api,
  private val theme: Theme,
  private val attachments: MutableList<Attachment>,
  private val imageChips: ImageChips,
  private val pictures: MutableList<ShownPicture>,
) {
  private lateinit var reader: LineReader
  private lateinit var conversation: Conversation

  // The highlighted row of the slash list.
  @Volatile private var slashAt = 0

  /** The line the slash list was closed on; the list stays shut while the buffer still reads exactly that. */
  @Volatile private var slashDismissed: String? = null

  /** The command the slash list is being read for, set only while its completions are asked. */
  @Volatile private var listingTyped: String? = null

  private fun pasteClipboard(r: LineReader) {
    val board = clipboard.getOrElse {
      say(theme.warning(it.message ?: "No clipboard."))
      return
    }
    val item = try { board.read() } catch (e: Exception) {
      say(theme.warning("The clipboard could not be read through ${board.name}: ${e.message}"))
      return
    }
    when (item) {
      is Clipped.Image -> pasteBytes(r, item.picture)

      // Picture files are read off disk and attached.
      is Clipped.Files -> {
        // Files count as pictures by name alone. Each one is uploaded on its own, so one failure
        // does not stop the rest.
        val (images, other) = item.paths.partition { Pictures.typeOf(it) != null }
        for (path in images) pastePicture(r, Path.of(path))
        // Paths that are not pictures go onto the line as words, quoted when they hold a space.
        if (other.isNotEmpty()) r.buffer.write(other.joinToString(" ") { p -> if (p.contains(' ')) "\"$p\"" else p })
      }

      // Text goes into the line, with Windows line ends turned into plain newlines.
      is Clipped.Text -> r.buffer.write(item.text.replace("\r\n", "\n"))

      Clipped.Empty -> say(theme.muted("The clipboard holds nothing to paste."))
    }
  }

  // ── clipboard, pictures, version ───────────────────────────────────────────────────────

  /**
   * Reads the clipboard now and attaches the picture, or the picture files, it holds. With a [message], that message is sent
   * right away; without one, the attachment waits for the next message.
   */
  private fun pasteToNext(message: String?) {
    // Unlike pasteClipboard, which prints its problems and returns, this path raises them as
    // OrknuxException.
    val board = clipboard.getOrElse { throw OrknuxException(it.message ?: "No clipboard.") }
    when (val item = try { board.read() } catch (e: Exception) {
      throw OrknuxException("The clipboard could not be read through ${board.name}: ${e.message}")
    }) {
      is Clipped.Image -> {
        val picture = item.picture
        val filename = "pasted-image-${LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))}.${picture.extension}"
        val attachment = try { api.uploadPicture(conversation.workspace.id, filename, picture.contentType, picture.bytes) } catch (e: OrknuxException) {
          throw OrknuxException("The picture was not attached: ${e.message}")
        }
        attachments += attachment
        // The size suffix is empty when the picture's dimensions are unknown.
        val size = picture.size?.let { " ${it.first}×${it.second}" }.orEmpty()
        if (message == null) {
          say(theme.muted("Attached ") + theme.text(attachment.filename) + theme.muted("$size - it goes with your next message."))
          footer()
        } else {
          say(theme.muted("Attached ") + theme.text(attachment.filename) + theme.muted(size))
          turn(message)
        }
      }
      is Clipped.Files -> {
        val paths = item.paths.filter { Pictures.typeOf(it) != null }
        if (paths.isEmpty()) say(theme.muted("The clipboard holds files that are not pictures; /attach <path> attaches any file."))
        else { attach(paths); if (message != null && attachments.isNotEmpty()) turn(message) }
      }
      is Clipped.Text -> say(theme.muted("The clipboard holds text, not a picture. Copy the picture itself (in a browser: right-click › Copy image)."))
      Clipped.Empty -> say(theme.muted("The clipboard holds nothing to paste."))
    }
  }

  /** Prints the version, the server, the clipboard in use (or why there is none) and the terminal. */
  private fun version() {
    say(theme.bold(theme.accent("Orknux Shell")) + theme.text(" ${Version.VERSION}"))
    say(theme.muted("  server     ") + api.client.server)
    say(theme.muted("  clipboard  ") + clipboard.fold({ it.name }, { theme.warning(it.message ?: "none") }))
    say(theme.muted("  terminal   ") + terminal.type + theme.muted(" · ${System.getProperty("os.name")}") + if (Clipboards.isWsl()) theme.muted(" (WSL)") else "")
  }

  // ── sending, attaching ───────────────────────────────────────────────────────────────

  private fun pastePicture(r: LineReader, file: Path) {
    val bytes = try { Files.readAllBytes(file) } catch (e: IOException) {
      say(theme.danger("${file.fileName} could not be read: ${e.message}"))
      return
    }
    // The bytes decide the type first, then the file name, then a generic binary type.
    val type = Pictures.sniff(bytes) ?: Pictures.typeOf(file.fileName.toString()) ?: "application/octet-stream"
    pasteBytes(r, Picture(bytes, type), file.fileName.toString(), file.toString())
  }

  /** Attach a picture and drop its marker at the cursor - the line keeps what the user already typed around it. */
  private fun pasteBytes(r: LineReader, picture: Picture, filename: String? = null, label: String? = null) {
    val name = filename ?: "pasted-image-${LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))}.${picture.extension}"
    val attachment = try { api.uploadPicture(conversation.workspace.id, name, picture.contentType, picture.bytes) } catch (e: OrknuxException) {
      say(theme.danger("The picture was not attached: ${e.message}"))
      return
    }
    attachments += attachment
    val marker = imageChips.add(attachment, label ?: attachment.filename, size(attachment.sizeBytes))
    // Pad the marker with spaces from the line itself, so pasting into the middle of a sentence does not weld words to its edges.
    val before = r.buffer.toString()
    val cursor = r.buffer.cursor()
    // A space goes before the marker only when the character left of the cursor is not whitespace,
    // and one always goes after. "see|" becomes "see <marker> ".
    val lead = if (cursor > 0 && !before[cursor - 1].isWhitespace()) " " else ""
    r.buffer.write("$lead$marker ")
    footer()
  }

  /**
   * Put one of the pictures shown in this conversation on the clipboard: the numbered one, or the last one when no number is
   * given. `list` names them all.
   */
  private fun copyImage(argument: String?) {
    if (pictures.isEmpty()) throw OrknuxException("No answer here has shown a picture yet.")
    if (argument == "list") {
      pictures.forEachIndexed { i, p -> say("  ${theme.accent("${i + 1}.")} ${p.label}${theme.muted("  ${p.url}")}") }
      return
    }
    // A number from 1 to the count picks that picture. Any other argument, "0" or a word included,
    // throws. No argument picks the last picture.
    val number = argument?.toIntOrNull()?.takeIf { it in 1..pictures.size }
      ?: argument?.let {
        throw OrknuxException("There is no picture $argument: there are ${pictures.size}. /copy-image list names them.")
      } ?: pictures.size
    val chosen = pictures[number - 1]
    // The clipboard is looked up before the picture is downloaded.
    val board = clipboard.getOrThrow()
    val picture = api.picture(chosen.url)
    board.write(picture)
    val size = picture.size?.let { " ${it.first}×${it.second}" }.orEmpty()
    say(theme.success("✓ ") + theme.muted("Picture $number (") + theme.text(chosen.label) + theme.muted("$size ${picture.extension}) is on the clipboard, through ${board.name}."))
  }

  /** Number this answer's new pictures, so /copy-image can put one on the clipboard by its number. */
  private fun notePictures(renderer: TurnRenderer) {
    // Pictures are matched by URL, so one shown again keeps its first number.
    val fresh = renderer.pictures.filter { held -> pictures.none { it.url == held.url } }
    if (fresh.isEmpty()) return
    pictures += fresh
    // With 3 pictures held and 2 fresh, the list grows to 5 and these are "pictures 4-5".
    val first = pictures.size - fresh.size + 1
    val numbers = if (fresh.size == 1) "picture $first" else "pictures $first-${pictures.size}"
    say(theme.muted("$numbers · /copy-image${if (fresh.size == 1 && first == pictures.size) "" else " <n>"} copies ${if (fresh.size == 1) "it" else "one"} to the clipboard"))
  }

  /**
   * The slash commands the line could become, while the cursor is at the end of the buffer and the list has not been
   * closed on this very line.
   */
  private fun slashChoices(r: LineReader): List<Completion> {
    val line = r.buffer.toString()
    // A list closed on a line stays closed until the buffer changes. Moving the cursor off the end
    // hides it too.
    return if (r.buffer.cursor() != line.length || line == slashDismissed) emptyList() else slashChoices(line)
  }

  private fun slashChoices(typed: String): List<Completion> {
    // Only a lone slash word such as "/co" lists commands. A space or a second slash closes the
    // list.
    if (!typed.matches(Regex("/[^\\s/]*"))) return emptyList()
    listingTyped = typed
    // The finally block clears listingTyped even when completing throws, so it is set only during
    // this call.
    try { return completions.complete(typed) } finally { listingTyped = null }
  }

  private fun slashRows(): List<String> {
    // The slash rows can be asked for before the reader is assigned; until then there is no list.
    if (!::reader.isInitialized) return emptyList()
    val shown = slashChoices(reader).ifEmpty { return emptyList() }
    // The list can shrink as the user types, so the remembered row is pulled back inside it. An
    // empty list returned earlier, so lastIndex is at least 0.
    slashAt = slashAt.coerceIn(0, shown.lastIndex)
    return slashRows(shown, slashAt, "Enter runs")
  }

  /**
   * The slash list as rows: at most eight of them around the highlighted one, then a line of keys in which [enter] says what
   * Enter does.
   */
  private fun slashRows(shown: List<Completion>, slashAt: Int, enter: String): List<String> {
    val window = 8
    // Keeps the highlighted row about four rows down the window, clamped to the ends. With 20
    // choices and row 10 highlighted, top is 6 and rows 6 to 13 show; with row 19, top clamps to
    // 12.
    val top = (slashAt - 4).coerceIn(0, maxOf(shown.size - window, 0))
    val page = shown.subList(top, minOf(shown.size, top + window))
    // The page must not be empty, since maxOf throws on an empty list, so callers pass a non-empty
    // list. The two extra columns part the command from its description.
    val width = page.maxOf { it.value.trimEnd().length } + 2
    val rows = page.mapIndexed { i, c ->
      val mark = if (top + i == slashAt) theme.accent("› ") + theme.bold(theme.accent(c.value.trimEnd().padEnd(width))) else "  " + theme.text(c.value.trimEnd().padEnd(width))
      mark + theme.muted(c.description.orEmpty())
    }
    return rows + listOfNotNull(
      if (shown.size > window) theme.muted("  ${slashAt + 1} of ${shown.size} · ↑↓ · Tab completes · $enter · Esc closes")
      else theme.muted("  ↑↓ · Tab completes · $enter · Esc closes"),
    )
  }

  private fun completer(): Completer = Completer { _, line, candidates ->
    for (c in completions.complete(line.line().substring(0, line.cursor())))
      // Completion sees only the text up to the cursor. The last flag tells JLine whether
      // accepting the candidate ends the word.
      candidates += Candidate(c.value, c.value, null, c.description, null, null, c.complete)
  }

  private val completions by lazy { Completions() }
}
