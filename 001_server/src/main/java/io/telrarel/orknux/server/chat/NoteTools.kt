package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.ToolCall
import io.telrarel.orknux.connector.model.ToolParameterSpec
import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.llm.LlmSessionNote
import io.telrarel.orknux.server.llm.LlmSessionNoteRepository
import org.springframework.stereotype.Service
import tools.jackson.databind.ObjectMapper

/**
 * The notes an agent keeps in a conversation: what it must not forget between turns. They are
 * the session's notes, written under the agent's name, and each turn brings them back into its
 * context ([recalled]).
 */
@Service
class NoteTools(
    private val notes: LlmSessionNoteRepository,
    private val mapper: ObjectMapper,
) {
    /** The note tools for one conversation, written as [agentName]; null when there is no session. */
    fun shed(session: Long?, agentName: String): ToolShed? = session?.let { Shed(it, agentName) }

    /** The session's notes as they are dropped into the agent's context; blank when there are none. */
    fun recalled(session: Long?): String {
        // Oldest first, with ties on the same instant broken by id, so notes keep the order they
        // were saved in.
        val kept = session?.let { notes.findBySessionIdOrderByWrittenAtAscIdAsc(it) }.orEmpty()
        if (kept.isEmpty()) return ""
        // One line per note with its writer, e.g. "- Send the draft on Friday (planner)".
        return "Notes kept in this conversation:\n" + kept.joinToString("\n") { "- ${it.note} (${it.writtenBy})" }
    }

    /**
     * Bound to one session, so an agent reads and writes only that conversation's notes.
     */
    private inner class Shed(private val session: Long, private val agentName: String) : ToolShed {
        override fun specs(): List<ToolSpec> = listOf(
            ToolSpec(
                ADD,
                "Keeps a note in this conversation: a fact, a decision or a promise you must not forget. " +
                    "Your notes come back to you at the start of every turn.",
                listOf(ToolParameterSpec(NOTE, "What to keep, in a sentence or two.", required = true)),
                summary = "keep a note for later turns",
            ),
            ToolSpec(LIST, "Lists the notes kept in this conversation, oldest first.", readOnly = true, summary = "list the notes kept"),
        )

        override fun handles(name: String): Boolean = name == ADD || name == LIST

        override fun run(call: ToolCall): String {
            if (call.name == LIST) {
                return mapper.writeValueAsString(mapOf("notes" to notes.findBySessionIdOrderByWrittenAtAscIdAsc(session).map { mapOf("note" to it.note, "by" to it.writtenBy, "at" to it.writtenAt.toString()) }))
            }
            // Unreadable arguments count as an empty note and get the same error as a blank one.
            val text = runCatching { mapper.readTree(call.arguments).path(NOTE).asString("").trim() }.getOrDefault("")
            if (text.isEmpty()) return mapper.writeValueAsString(mapOf("error" to "Say in note what to keep."))
            val saved = notes.save(LlmSessionNote(sessionId = session, note = text, writtenBy = agentName))
            // The count is taken after the save, so it includes the note just kept.
            return mapper.writeValueAsString(mapOf("kept" to saved.note, "notes" to notes.countBySessionId(session)))
        }
    }

    companion object {
        const val ADD = "note_add"
        const val LIST = "note_list"
        private const val NOTE = "note"
    }
}
