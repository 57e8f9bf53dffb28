/*
 * Spring Data JPA queries over chat widget rows, derived from method names and keyed by the owning
 * chat's id.
 */
package io.telrarel.orknux.server.widget

import org.springframework.data.jpa.repository.JpaRepository

interface ChatWidgetRepository : JpaRepository<ChatWidget, Long> {
    fun findByChatSessionIdOrderByIdAsc(chatSessionId: Long): List<ChatWidget>

    fun countByChatSessionId(chatSessionId: Long): Long
}
