package io.telrarel.orknux.server.chat

import io.telrarel.orknux.server.llm.SessionVisibility
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.stereotype.Controller
import org.springframework.transaction.annotation.Transactional

@Controller
class SessionTodoAPI(
    private val visibility: SessionVisibility,
    private val todos: TodoTools,
) {
    @QueryMapping
    @Transactional(readOnly = true)
    fun sessionTodos(@Argument sessionId: Long): List<SessionTodoView> {
        // Checked first so items of an unreadable session are never loaded.
        visibility.requireReadable(sessionId)
        // The read-only transaction spans both the check and the item load.
        return todos.items(sessionId).map { SessionTodoView(it.id, it.text, it.note, it.done) }
    }
}
