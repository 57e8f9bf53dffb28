package io.telrarel.orknux.server.memory

import org.springframework.data.jpa.repository.JpaRepository

interface MemoryRepository : JpaRepository<Memory, Long> {
    /** A catalog's memories, by title. */
    fun findByCatalogIdOrderByTitleAsc(catalogId: Long): List<Memory>

    /**
     * Counts rows without loading the memories.
     */
    fun countByCatalogId(catalogId: Long): Long
}
