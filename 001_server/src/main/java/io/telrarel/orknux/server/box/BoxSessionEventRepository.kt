package io.telrarel.orknux.server.box

import org.springframework.data.domain.Limit
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param

/**
 * Events of a box session are ordered by seq, which is read in pages of at most BOX_LOG_PAGE.
 */
interface BoxSessionEventRepository : JpaRepository<BoxSessionEvent, Long> {

    /**
     * Null when the session has no events yet, so a caller must pick the starting seq itself.
     */
    @Query("select max(e.seq) from BoxSessionEvent e where e.boxSessionId = :id")
    fun lastSeq(@Param("id") boxSessionId: Long): Long?

    /** The next slice of events after [seq], at most [limit] of them. */
    fun findByBoxSessionIdAndSeqGreaterThanOrderBySeqAsc(
        boxSessionId: Long,
        seq: Long,
        limit: Limit,
    ): List<BoxSessionEvent>

    /** Whether any event was ever recorded for this box session. */
    fun existsByBoxSessionId(boxSessionId: Long): Boolean
}
