package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.ToolCall
import io.telrarel.orknux.connector.model.ToolParameterSpec
import io.telrarel.orknux.connector.model.ToolSpec
import org.springframework.stereotype.Service
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.support.TransactionTemplate
import tools.jackson.databind.ObjectMapper

/**
 * A conversation's todo list: the agent writes it out, ticks items off as it goes, and sees it
 * again at the start of every turn ([recalled]); the person reads it through `sessionTodos`.
 */
@Service
class TodoTools(
    private val todos: SessionTodoRepository,
    private val mapper: ObjectMapper,
    transactions: PlatformTransactionManager,
) {
    /**
     * The template lets the old list's removal and the new list's saving commit together or not at
     * all.
     */
    private val writing = TransactionTemplate(transactions)

    /** One item as it is shown: its number in the list, its text, its note and whether it is done. */
    data class Item(val id: Int, val text: String, val note: String?, val done: Boolean)

    /** The session's items, in order. */
    fun items(session: Long): List<Item> =
        todos.findBySessionIdOrderByPositionAsc(session).map { Item(it.position, it.text, it.note, it.done) }

    /** The todo list as it is dropped into the agent's context; blank when there is none. */
    fun recalled(session: Long?): String {
        // No session, or an empty list, gives the blank string.
        val items = session?.let(::items).orEmpty()
        if (items.isEmpty()) return ""
        // item.id is the 1-based position, e.g. "2. [x] Run the tests - passed".
        return "Your todo list in this conversation:\n" + items.joinToString("\n") { item ->
            "${item.id}. [${if (item.done) "x" else " "}] ${item.text}" + (item.note?.let { " - $it" } ?: "")
        }
    }

    /** The todo tools for one conversation; null when there is no session. */
    fun shed(session: Long?): ToolShed? = session?.let { Shed(it) }

    private inner class Shed(private val session: Long) : ToolShed {
        override fun specs(): List<ToolSpec> = listOf(
            ToolSpec(
                WRITE,
                "Writes this conversation's todo list anew, replacing the one there was: the steps of the " +
                    "work in order. You see it at the start of every turn; tick items off with $UPDATE.",
                listOf(
                    ToolParameterSpec(
                        ITEMS, "The items, in order: the text of each.", required = true,
                        schema = mapOf("type" to "array", "items" to mapOf("type" to "string")),
                    ),
                ),
                summary = "write the todo list",
            ),
            ToolSpec(
                UPDATE,
                "Marks an item of the todo list done or not done, by its number, with an optional note.",
                listOf(
                    ToolParameterSpec(ID, "The item's number in the list.", required = true, schema = mapOf("type" to "integer")),
                    ToolParameterSpec(DONE, "true when it is done.", required = true, schema = mapOf("type" to "boolean")),
                    ToolParameterSpec(NOTE, "A note on the item, e.g. what came of it."),
                ),
                summary = "tick off an item of the todo list",
            ),
            ToolSpec(LIST, "Shows this conversation's todo list.", readOnly = true, summary = "show the todo list"),
        )

        override fun handles(name: String): Boolean = name == WRITE || name == UPDATE || name == LIST

        override fun run(call: ToolCall): String {
            val args = runCatching { mapper.readTree(call.arguments.ifBlank { "{}" }) }.getOrNull()
                ?: return refuse("The arguments were not JSON.")
            // There is no else branch: LIST, and any other name, falls through to the answer
            // below.
            when (call.name) {
                WRITE -> {
                    // A missing or non-array items gives no values and is refused. Blank entries
                    // are dropped before numbering, so ["a", " ", "b"] becomes items 1 and 2.
                    val written = args.path(ITEMS).values().map { it.asString("").trim() }.filter { it.isNotEmpty() }
                    if (written.isEmpty()) return refuse("Give items, the text of each step.")
                    writing.executeWithoutResult {
                        todos.deleteBySessionId(session)
                        // Without the flush, Hibernate would issue the inserts before the deletes.
                        todos.flush()
                        // Positions run 1..n in the order given.
                        todos.saveAll(written.mapIndexed { i, text -> SessionTodo(sessionId = session, position = i + 1, text = text) })
                    }
                }
                UPDATE -> {
                    // A missing id reads as 0, which no item has, so it is refused.
                    val number = args.path(ID).asInt(0)
                    val item = todos.findBySessionIdOrderByPositionAsc(session).firstOrNull { it.position == number }
                        ?: return refuse("There is no item $number on the todo list; $LIST shows it.")
                    // A missing done reads as false, so leaving it out unticks the item.
                    item.done = args.path(DONE).asBoolean(false)
                    // A blank or missing note leaves the item's note as it was; a note is never
                    // cleared here.
                    args.path(NOTE).asString("").trim().takeIf { it.isNotEmpty() }?.let { item.note = it }
                    todos.save(item)
                }
            }
            // Each successful call answers with the whole list as it now stands.
            return mapper.writeValueAsString(mapOf("todos" to items(session)))
        }

        private fun refuse(text: String) = mapper.writeValueAsString(mapOf("error" to text))
    }

    companion object {
        const val WRITE = "todo_write"
        const val UPDATE = "todo_update"
        const val LIST = "todo_list"
        private const val ITEMS = "items"
        private const val ID = "id"
        private const val DONE = "done"
        private const val NOTE = "note"
    }
}
