package io.telrarel.orknux.server.chat

import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.transaction.annotation.Transactional

interface ChatSessionRepository : JpaRepository<ChatSession, Long> {
    /** The user’s chats in this workspace: pinned first, then newest by last activity. */
    @Query(
        """
        select c from ChatSession c where c.workspaceId = :workspaceId and c.userId = :userId
        order by c.pinned desc, coalesce(c.lastMessageAt, c.createdAt) desc, c.id desc
        """,
    )
    fun sidebar(workspaceId: Long, userId: String): List<ChatSession>

    /**
     * Null means no chat is bound to that memory conversation.
     */
    fun findByConversationId(conversationId: String): ChatSession?

    /** A workspace’s chats, newest first. */
    fun findByWorkspaceIdOrderByIdDesc(workspaceId: Long, pageable: Pageable): Page<ChatSession>

    /** The first chat hosting the given LLM session. */
    fun findFirstByLlmSessionId(llmSessionId: Long): ChatSession?

    /** The chats using the given model. */
    fun findByModelId(modelId: Long): List<ChatSession>

    /**
     * Stores the reply suggestions computed for an answer onto its chat. Returns the number of
     * rows updated.
     */
    @Modifying
    @Transactional
    @Query(
        "update ChatSession c set c.replySuggestions = :suggestions, c.replySuggestionsFor = :answer " +
            "where c.id = :id",
    )
    /**
     * The update bypasses the persistence context, so loaded ChatSession instances keep their old
     * suggestions; a zero result means no chat has that id.
     */
    fun keepReplySuggestions(id: Long, suggestions: String, answer: String): Int
}
