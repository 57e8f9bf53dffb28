package io.telrarel.orknux.server.flag

import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.JpaSpecificationExecutor

/**
 * Filtered queries come through JpaSpecificationExecutor with the flagFilter Specification. The id
 * breaks ties between equal flaggedAt values, which keeps the order stable.
 */
interface SessionFlagRepository :
    JpaRepository<SessionFlag, Long>, JpaSpecificationExecutor<SessionFlag> {

    /**
     * The flags of a session, oldest-first, cleared ones included.
     */
    fun findBySessionIdOrderByFlaggedAtAscIdAsc(sessionId: Long): List<SessionFlag>

    /**
     * Count of a session's flags that are not cleared yet.
     */
    fun countBySessionIdAndClearedAtIsNull(sessionId: Long): Long
}
