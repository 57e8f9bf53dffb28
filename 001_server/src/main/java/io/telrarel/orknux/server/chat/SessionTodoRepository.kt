package io.telrarel.orknux.server.chat

import org.springframework.data.jpa.repository.JpaRepository

interface SessionTodoRepository : JpaRepository<SessionTodo, Long> {
    fun findBySessionIdOrderByPositionAsc(sessionId: Long): List<SessionTodo>

    fun deleteBySessionId(sessionId: Long)
}
