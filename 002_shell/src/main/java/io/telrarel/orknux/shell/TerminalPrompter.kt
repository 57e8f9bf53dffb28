/*
 * Implements Prompter over a JLine reader on the given terminal. Both reads return null when the
 * operator presses Ctrl-C or input ends, and say flushes each line at once.
 */
package io.telrarel.orknux.shell

import java.io.PrintWriter
import org.jline.reader.EndOfFileException
import org.jline.reader.LineReader
import org.jline.reader.LineReaderBuilder
import org.jline.reader.MaskingCallback
import org.jline.reader.UserInterruptException
import org.jline.terminal.Terminal

/** The real prompter: soft prompts on the operator's own terminal. */
class TerminalPrompter(terminal: Terminal) : Prompter {
    private val reader: LineReader = LineReaderBuilder.builder().terminal(terminal).build()
    private val writer: PrintWriter = terminal.writer()

    override fun ask(prompt: String, default: String?): String? = try {
        // The default is passed as the initial buffer, so it appears pre-typed and editable; the
        // result is trimmed.
        val typed = reader.readLine("$prompt: ", null as String?, null as MaskingCallback?, default).trim()
        // Blank input falls back to the default, or to an empty string when there is none.
        typed.ifEmpty { default ?: "" }
    } catch (_: UserInterruptException) {
        null
    } catch (_: EndOfFileException) {
        null
    }

    override fun secret(prompt: String): String? = try {
        // The mask character keeps the typed secret off the screen, and it is returned untrimmed.
        reader.readLine("$prompt: ", '\u0000')
    } catch (_: UserInterruptException) {
        null
    } catch (_: EndOfFileException) {
        null
    }

    override fun say(text: String) {
        writer.println(text)
        writer.flush()
    }
}
