package io.telrarel.orknux.server.chat

import io.telrarel.orknux.server.widget.WidgetView

/**
 * An observer of the steps an agent takes while it answers: its thinking, the visible prose as it
 * streams in, and every tool call with what came back.
 *
 * Every callback has an empty default body, so an implementation overrides only what it cares about.
 */
interface RoundWatch {
    /** The model is working through [text] rather than answering. */
    fun thinking(text: String) {}

    /** The model starts its visible answer. */
    fun answering() {}

    /** One complete chunk of reasoning-model thinking, which took [millis]. */
    fun thought(text: String, millis: Long) {}

    /** One visible-prose increment. */
    fun answered(piece: String) {}

    /** The model drew a picture — the markdown that shows it. */
    fun drew(markdown: String) {}

    /** A file the model saved into the session is ready to fetch. */
    fun filed(id: Long, filename: String, contentType: String, sizeBytes: Long) {}

    /** The model put media on in the player, by [url]. */
    fun played(url: String, filename: String, contentType: String) {}

    /** The model built widgets. */
    fun widgets(widgets: List<WidgetView>) {}

    /** The model said something to the user. */
    fun said(text: String) {}

    /** A tool call's arguments are streaming in, [chars] in so far; [tool] is the name once known. */
    fun writing(tool: String?, chars: Int) {}

    /** A prompt evaluation in progress: [processed] of [total] prompt tokens, [cached] of them cached. */
    fun reading(total: Long, cached: Long, processed: Long) {}

    /** The model called the tool [tool] with the JSON [arguments] at position [at] in the conversation. */
    fun called(at: Int, tool: String, arguments: String) {}

    /** The tool call at position [at] returned [result], [failed] if the call failed. */
    fun returned(at: Int, result: String, failed: Boolean) {}
}
