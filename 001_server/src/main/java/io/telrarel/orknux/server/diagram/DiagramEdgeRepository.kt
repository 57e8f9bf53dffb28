/*
 * Spring Data JPA repository for DiagramEdge rows, keyed by Long id. The derived queries read a
 * diagram's edges by its diagramId, and matching searches labels across several diagrams; since
 * only the label is lowercased, callers must pass a lowercase pattern, and edges with a null label
 * never match.
 */
package io.telrarel.orknux.server.diagram

import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param

interface DiagramEdgeRepository : JpaRepository<DiagramEdge, Long> {
    /**
     * Sorted by position ascending; rows that share a position come back in no fixed order.
     */
    fun findByDiagramIdOrderByPositionAsc(diagramId: Long): List<DiagramEdge>

    fun countByDiagramId(diagramId: Long): Long

    /** The edges of [diagramIds] whose lowercased label is LIKE [pattern]. */
    @Query("SELECT e FROM DiagramEdge e WHERE e.diagramId IN :diagramIds AND LOWER(e.label) LIKE :pattern")
    fun matching(
        @Param("diagramIds") diagramIds: Collection<Long>,
        @Param("pattern") pattern: String,
    ): List<DiagramEdge>

    /**
     * A bulk JPQL delete skips the persistence context, so pending changes are flushed first and
     * the context is cleared afterwards so that no stale DiagramEdge stays loaded; returns the
     * number of rows removed.
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("DELETE FROM DiagramEdge e WHERE e.diagramId = :diagramId")
    fun deleteByDiagram(@Param("diagramId") diagramId: Long): Int
}
