package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.ToolCall
import io.telrarel.orknux.connector.model.ToolSpec

/**
 * A set of tools an agent may call mid-reply.
 */
interface ToolShed {

    /** The tools this shed offers. */
    fun specs(): List<ToolSpec>

    /**
     * Extra instruction about this shed's tools, on top of their [specs] — or null where there
     * is nothing to add.
     */
    fun briefing(): String? = null

    /** Whether this shed runs the tool called [name]. */
    fun handles(name: String): Boolean

    /**
     * Whether the tool called [name] is lent regardless of anything else; false by default.
     */
    fun lentRegardless(name: String): Boolean = false

    /**
     * Runs one of the tools [handles] names and returns its result text.
     */
    fun run(call: ToolCall): String

    /**
     * What this shed can show of [tool] at [picture] — or null where it has nothing.
     */
    fun pictured(tool: String, picture: AgentTools.Companion.Picture): String? = null

    /**
     * Called when the turn is over, so the shed can let go of whatever it took on during it.
     */
    fun settle() {}
}

/**
 * [system] with [advice] appended after a blank line — or whichever of the two is not blank.
 */
fun briefedWith(system: String?, advice: String?): String? = when {
    // A blank advice leaves system as it came, even if system is null or blank itself.
    advice.isNullOrBlank() -> system
    system.isNullOrBlank() -> advice
    else -> "${system.trimEnd()}\n\n$advice"
}

/**
 * The [lent] sheds as one — or the one there is, or null when there is none. Null sheds are
 * skipped. Specs are concatenated in the order given; calls are routed to the first shed that
 * [ToolShed.handles] them.
 */
fun sheds(vararg lent: ToolShed?): ToolShed? {
    // Zero or one held shed skips the wrapper, so a single shed is returned as the same object.
    val held = lent.filterNotNull()
    return when (held.size) {
        0 -> null
        1 -> held.first()
        else -> object : ToolShed {
            override fun specs() = held.flatMap(ToolShed::specs)
            override fun briefing() = held.mapNotNull(ToolShed::briefing).takeIf { it.isNotEmpty() }?.joinToString("\n\n")
            override fun handles(name: String) = held.any { it.handles(name) }
            // Throws NoSuchElementException when no shed handles the name; callers are expected to
            // check handles first.
            override fun run(call: ToolCall) = held.first { it.handles(call.name) }.run(call)
            // Only the shed that handles the name is asked, so one shed cannot lend another's
            // tool.
            override fun lentRegardless(name: String) = held.any { it.handles(name) && it.lentRegardless(name) }
            // The first shed with a non-null picture wins, even if it is not the one that handles
            // the tool.
            override fun pictured(tool: String, picture: AgentTools.Companion.Picture) =
                held.firstNotNullOfOrNull { it.pictured(tool, picture) }

            // Every shed is settled, in the order given; an exception from one stops the rest.
            override fun settle() = held.forEach { it.settle() }
        }
    }
}
