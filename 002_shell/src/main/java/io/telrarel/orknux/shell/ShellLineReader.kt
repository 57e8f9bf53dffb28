package io.telrarel.orknux.shell

import java.util.function.Supplier
import org.jline.reader.impl.LineReaderImpl
import org.jline.terminal.Terminal
import org.jline.utils.AttributedString

// A LineReader that repaints an overlay list beneath the prompt from the reader's own thread, as
// part of its normal redisplay, so the prompt and list are laid out together against the current
// terminal size.
class ShellLineReader(
    terminal: Terminal,
    private val resized: () -> Unit = {},
    private val under: () -> List<String> = { emptyList() },
    private val shrunk: (Int) -> Unit = {},
) : LineReaderImpl(terminal, "Orknux Shell", HashMap()) {

    // Overlay row count drawn on the previous redisplay; compared with the new count so shrunk()
    // learns how many rows vanished.
    private var shownRows = 0

    // The overlay rows last fetched from under(), rendered through post by our own Supplier.
    private var drawn: List<String> = emptyList()
    // Held once so redisplay can tell our overlay from another post by identity.
    private val ours =
        Supplier<AttributedString> { AttributedString.fromAnsi(drawn.joinToString("\n")) }

    // Clears the overlay; the next redisplay fetches under() again, since post is then null.
    fun dropList() {
        post = null
    }

    // Refresh the overlay only when no other post is set and cleanup is not running; during
    // cleanup our overlay is dropped. Reports how many overlay rows disappeared via shrunk.
    override fun redisplay(flush: Boolean) {
        // Another caller's post is never replaced, and an empty list clears post instead of
        // drawing blank rows.
        if ((post == null || post === ours) && !cleaning) {
            val rows = under()
            drawn = rows
            post = if (rows.isEmpty()) null else ours
        } else if (post === ours && cleaning) {
            post = null
        }
        super.redisplay(flush)
        // Example: 5 rows drawn before and 2 now, so shrunk(3) runs; if another post replaced
        // ours, now is 0 and every earlier row counts as shrunk.
        val now = if (post === ours) drawn.size else 0
        if (now < shownRows) shrunk(shownRows - now)
        shownRows = now
    }

    // True while LineReaderImpl.cleanup() runs, so redisplay clears our overlay instead of
    // repainting it.
    private var cleaning = false

    // The flag is reset in finally, so a failing cleanup cannot leave the overlay suppressed for
    // later redisplays.
    override fun cleanup() {
        cleaning = true
        try {
            super.cleanup()
        } finally {
            cleaning = false
        }
    }

    // Repaints the prompt and overlay straight away from the reader thread.
    fun redrawPrompt() {
        // The line is redrawn before redisplay so the overlay is laid out beneath a freshly
        // painted prompt.
        redrawLine()
        redisplay()
        flush()
    }

    override fun handleSignal(signal: Terminal.Signal) {
        if (signal == Terminal.Signal.WINCH) {
            // Trace the thread handling WINCH and the terminal size it sees.
            Trace.log("WINCH th=[${Thread.currentThread().name}] termSize=${terminal.size.columns}x${terminal.size.rows}")

            // Reconcile reader state to the new geometry: size from terminal.getSize(), then the
            // display dimensions, then notify the listener.
            size.copy(terminal.size)
            // Display is resized from the copied size, so both agree before the listener runs.
            display.resize(size.rows, size.columns)
            resized()
        } else {
            // Signals other than WINCH keep the base handling.
            super.handleSignal(signal)
        }
    }
}
