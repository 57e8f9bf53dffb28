package io.telrarel.orknux.server.chat

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table

/** One item of a conversation's todo list, at its [position] (1 for the first). */
@Entity
@Table(name = "session_todo")
class SessionTodo(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,

    @Column(name = "session_id", nullable = false)
    val sessionId: Long = 0,

    @Column(nullable = false)
    val position: Int = 0,

    @Column(nullable = false, columnDefinition = "text")
    val text: String = "",

    @Column(columnDefinition = "text")
    var note: String? = null,

    @Column(nullable = false)
    var done: Boolean = false,
)
