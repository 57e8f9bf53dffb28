package io.telrarel.orknux.server.rating

import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.JpaSpecificationExecutor

/**
 * Specification support lets ratingFilter results be queried directly.
 */
interface SessionRatingRepository : JpaRepository<SessionRating, Long>, JpaSpecificationExecutor<SessionRating> {

    /** Live (not withdrawn) ratings for a session, across all workspaces. */
    fun countBySessionIdAndWithdrawnAtIsNull(sessionId: Long): Long

    /**
     * Unlike the count above, this returns withdrawn ratings too, oldest first.
     */
    fun findBySessionIdOrderByAtAsc(sessionId: Long): List<SessionRating>
}
