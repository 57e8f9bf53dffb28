// PLACEHOLDER until issue 10 merges
package io.telrarel.orknux.server.chat

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.OffsetDateTime

/** A person's chat in a workspace, with the columns the session queries read. */
@Entity
@Table(name = "chat_session")
class ChatSession(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,
    @Column(name = "workspace_id", nullable = false)
    val workspaceId: Long = 0,
    @Column(name = "user_id", nullable = false)
    val userId: String = "",
    @Column(name = "conversation_id", nullable = false)
    val conversationId: String = "",
    @Column(name = "llm_session_id")
    val llmSessionId: Long? = null,
    @Column(name = "model_id")
    val modelId: Long? = null,
    @Column(nullable = false)
    val pinned: Boolean = false,
    @Column(name = "created_at", nullable = false)
    val createdAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(name = "last_message_at")
    val lastMessageAt: OffsetDateTime? = null,
    @Column(name = "reply_suggestions", columnDefinition = "text")
    val replySuggestions: String? = null,
    @Column(name = "reply_suggestions_for", columnDefinition = "text")
    val replySuggestionsFor: String? = null,
)
