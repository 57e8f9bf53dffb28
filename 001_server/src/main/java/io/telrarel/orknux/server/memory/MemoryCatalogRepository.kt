package io.telrarel.orknux.server.memory

import org.springframework.data.jpa.repository.JpaRepository

/**
 * Spring Data derives both queries from the method names; the name match is exact.
 */
interface MemoryCatalogRepository : JpaRepository<MemoryCatalog, Long> {
    /** A workspace's catalogs by name; empty when it has none. */
    fun findByWorkspaceIdOrderByNameAsc(workspaceId: Long): List<MemoryCatalog>

    /** Null when the workspace has no catalog of exactly this name. */
    fun findByWorkspaceIdAndName(workspaceId: Long, name: String): MemoryCatalog?
}
