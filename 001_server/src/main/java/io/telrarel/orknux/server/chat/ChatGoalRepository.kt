package io.telrarel.orknux.server.chat

import org.springframework.data.jpa.repository.JpaRepository

/**
 * Both lookups take the highest id as the latest, so ids must grow with creation order.
 */
interface ChatGoalRepository : JpaRepository<ChatGoal, Long> {
    /** The session's latest goal, or null if it never had one. */
    fun findFirstByLlmSessionIdOrderByIdDesc(llmSessionId: Long): ChatGoal?

    /** The latest goal, addressed by the chat. */
    fun findFirstByChatIdOrderByIdDesc(chatId: Long): ChatGoal?
}
