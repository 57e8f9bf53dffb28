/*
 * Spring Data repository that stores answer takes and lists those of one chat session.
 */
package io.telrarel.orknux.server.chat

import org.springframework.data.jpa.repository.JpaRepository

interface ChatAnswerTakeRepository : JpaRepository<ChatAnswerTake, Long> {
    /**
     * Returns the takes of every message in the session, lowest id first, or an empty list if it
     * has none.
     */
    fun findByChatSessionIdOrderByIdAsc(chatSessionId: Long): List<ChatAnswerTake>
}
