/*
 * Folds a round's thinking fragments into one recorded thinking line per burst: the first
 * non-blank fragment opens the line, later fragments update it at most once per 800 ms, and a tool
 * call or answer closes it with its duration. Writing and reading progress pass straight to the
 * recorder.
 */
package io.telrarel.orknux.server.llm

import io.telrarel.orknux.server.chat.RoundWatch
import io.telrarel.orknux.server.widget.WidgetView

class SessionThinking(
    private val session: Long,
    private val agent: String,
    private val sessions: LlmSessionRecorder,
    private val clock: () -> Long = { System.nanoTime() },
) : RoundWatch {

    private val thought = StringBuilder()

    private var line: Long? = null

    private var began = clock()

    private var lastFrame = began

    private var flushed = 0L

    @Synchronized
    override fun thinking(text: String) {
        // Leading blank fragments are dropped so a line only opens on real text; blanks after that
        // are kept.
        if (thought.isEmpty() && text.isBlank()) return
        thought.append(text)
        lastFrame = clock()
        val now = System.currentTimeMillis()
        val open = line
        if (open == null) {
            sessions.readingDone(session)
            // The returned line id is kept for later growth and closing.
            line = sessions.thinking(session, agent, thought.toString())
            flushed = now
        } else if (now - flushed >= FLUSH_EVERY_MILLIS) {
            // Throttle updates of the open thinking line
            flushed = now
            sessions.thinkingGrew(open, thought.toString())
        }
    }

    override fun called(at: Int, tool: String, arguments: String) = settle()

    override fun writing(tool: String?, chars: Int) {
        sessions.writing(session, agent, tool, chars)
    }

    override fun reading(total: Long, cached: Long, processed: Long) {
        sessions.reading(session, agent, total, cached, processed)
    }

    @Synchronized
    override fun answering() {
        // With no open line, answering leaves the timer untouched.
        if (line == null) return
        settle()
    }

    @Synchronized
    override fun returned(at: Int, result: String, failed: Boolean) {
        // Restarts timing so the next burst excludes time spent in the tool.
        began = clock()
    }

    @Synchronized
    fun settle() {
        sessions.quiet(session)
        val open = line
        // Clock ticks are nanoseconds; convert the duration to milliseconds
        val took = (lastFrame - began) / NANOS
        began = clock()
        if (open == null) return
        sessions.thoughtFor(open, thought.toString(), took)
        line = null
        thought.setLength(0)
    }

    private companion object {
        const val NANOS = 1_000_000L
        const val FLUSH_EVERY_MILLIS = 800L
    }
}
