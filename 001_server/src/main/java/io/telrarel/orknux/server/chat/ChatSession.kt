package io.telrarel.orknux.server.chat

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.OffsetDateTime

/** Marks a chat opened in the shell. */
const val OPENED_IN_SHELL = "SHELL"

/** Marks a chat answered by Claude Code. */
const val ANSWERED_BY_CLAUDE_CODE = "CLAUDE_CODE"

/**
 * A person's chat in a workspace. Its words live in the chat memory under [conversationId]; what the
 * agent did while answering lives in the LLM session [llmSessionId], keyed `chat:<conversationId>`.
 */
@Entity
@Table(name = "chat_session")
class ChatSession(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,
    @Column(name = "workspace_id", nullable = false)
    val workspaceId: Long = 0,
    @Column(name = "user_id", nullable = false)
    val userId: String = "",
    /** The chat memory's conversation, a UUID. */
    @Column(name = "conversation_id", nullable = false)
    val conversationId: String = "",
    @Column(name = "llm_session_id")
    var llmSessionId: Long? = null,
    @Column(name = "model_id")
    var modelId: Long? = null,
    @Column(name = "agent_id")
    var agentId: Long? = null,
    var title: String? = null,
    @Column(nullable = false)
    var pinned: Boolean = false,
    @Column(name = "created_at", nullable = false)
    val createdAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(name = "last_message_at")
    var lastMessageAt: OffsetDateTime? = null,
    @Column(name = "reasoning_effort", length = 32)
    var reasoningEffort: String? = null,
    /** Null is the default mode. */
    @Enumerated(EnumType.STRING)
    @Column(length = 16)
    var mode: ChatMode? = null,
    /** Who answers instead of an agent ([ANSWERED_BY_CLAUDE_CODE]); null for the agent. */
    @Column(name = "answered_by", length = 32)
    var answeredBy: String? = null,
    @Enumerated(EnumType.STRING)
    @Column(name = "opened_in", length = 16)
    val openedIn: ChatOrigin? = null,
    @Column(name = "reply_suggestions", columnDefinition = "text")
    val replySuggestions: String? = null,
    @Column(name = "reply_suggestions_for", columnDefinition = "text")
    val replySuggestionsFor: String? = null,
)
