package io.telrarel.orknux.server.diagram

import org.springframework.data.jpa.repository.JpaRepository

/** Diagram catalog lookups within a workspace; the name query returns null when nothing matches. */
interface DiagramCatalogRepository : JpaRepository<DiagramCatalog, Long> {
    /**
     * Sorted by name for listing.
     */
    fun findByWorkspaceIdOrderByNameAsc(workspaceId: Long): List<DiagramCatalog>
    /**
     * Exact name within one workspace; null when no catalog has it.
     */
    fun findByWorkspaceIdAndName(workspaceId: Long, name: String): DiagramCatalog?
}
