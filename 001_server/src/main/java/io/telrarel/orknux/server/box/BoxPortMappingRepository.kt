package io.telrarel.orknux.server.box

import org.springframework.data.jpa.repository.JpaRepository

/** `box_port` — what a box exposes to the user, one row per port. */
interface BoxPortMappingRepository : JpaRepository<BoxPortMapping, Long> {

    /**
     * All ports posted in one LLM session, oldest first; the id breaks ties between rows created
     * at the same instant.
     */
    fun findByLlmSessionIdOrderByCreatedAtAscIdAsc(llmSessionId: Long): List<BoxPortMapping>

    /** All ports of one box session. */
    fun findByBoxSessionIdOrderByCreatedAtAscIdAsc(boxSessionId: Long): List<BoxPortMapping>

    /** The row for one container port of a box session, if any. */
    fun findByBoxSessionIdAndContainerPort(boxSessionId: Long, containerPort: Int): BoxPortMapping?
}
