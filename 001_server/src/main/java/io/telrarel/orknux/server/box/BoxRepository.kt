/*
 * Spring Data derives these Box queries, keyed by Long id, from the method names.
 */
package io.telrarel.orknux.server.box

import org.springframework.data.jpa.repository.JpaRepository

interface BoxRepository : JpaRepository<Box, Long> {

    /**
     * Null when no box has this name.
     */
    fun findByName(name: String): Box?

    /** All boxes, ordered by name. */
    fun findAllByOrderByNameAsc(): List<Box>
}
