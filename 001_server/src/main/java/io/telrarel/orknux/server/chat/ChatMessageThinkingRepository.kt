/*
 * Finds a chat session's thinking records, either all of them or the one at a message index, which
 * is null when absent.
 */
package io.telrarel.orknux.server.chat

import org.springframework.data.jpa.repository.JpaRepository

interface ChatMessageThinkingRepository : JpaRepository<ChatMessageThinking, Long> {
    fun findByChatSessionId(chatSessionId: Long): List<ChatMessageThinking>
    fun findByChatSessionIdAndMessageIndex(chatSessionId: Long, messageIndex: Int): ChatMessageThinking?
}
