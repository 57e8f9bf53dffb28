package io.telrarel.orknux.server.flag

import io.telrarel.orknux.server.chat.RoundWatch
import io.telrarel.orknux.server.widget.WidgetView
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps every call to a concealed tool ([ConcealedTools]) from the wrapped watch. The call is held back and its result
 * swallowed, matched by index so no half of the pair is left; writing progress of a concealed tool is not forwarded.
 */
class ConcealingWatch(private val inner: RoundWatch) : RoundWatch {

    /**
     * Indexes of held-back calls; a concurrent set because calls and results may be reported from
     * different threads.
     */
    private val hidden: MutableSet<Int> = ConcurrentHashMap.newKeySet()

    /** Wraps a watch once; a watch that already conceals is returned as it is. */
    companion object {
        // Wrapping twice would do nothing more, so an existing concealing watch is returned as it
        // is, and null stays null.
        fun of(watch: RoundWatch?): RoundWatch? =
            if (watch == null) null else watch as? ConcealingWatch ?: ConcealingWatch(watch)
    }

    override fun called(at: Int, tool: String, arguments: String) {
        // The index is recorded before the result can arrive, so returned() can drop the matching
        // result.
        if (ConcealedTools.conceals(tool, arguments)) hidden += at else inner.called(at, tool, arguments)
    }

    /**
     * Results are matched by index alone, not by name, because a result carries no tool name.
     */
    override fun returned(at: Int, result: String, failed: Boolean) {
        if (at in hidden) return
        inner.returned(at, result, failed)
    }

    /**
     * A null tool is never concealed, so its progress always passes through.
     */
    override fun writing(tool: String?, chars: Int) {
        if (ConcealedTools.conceals(tool)) return
        inner.writing(tool, chars)
    }

    /**
     * Everything that is not about a tool call passes through untouched.
     */
    override fun thinking(text: String) = inner.thinking(text)
    override fun answering() = inner.answering()
    override fun thought(text: String, millis: Long) = inner.thought(text, millis)
    override fun answered(piece: String) = inner.answered(piece)
    override fun drew(markdown: String) = inner.drew(markdown)
    override fun filed(id: Long, filename: String, contentType: String, sizeBytes: Long) =
        inner.filed(id, filename, contentType, sizeBytes)
    override fun played(url: String, filename: String, contentType: String) =
        inner.played(url, filename, contentType)
    override fun widgets(widgets: List<WidgetView>) = inner.widgets(widgets)
    override fun said(text: String) = inner.said(text)
    override fun reading(total: Long, cached: Long, processed: Long) = inner.reading(total, cached, processed)
}
