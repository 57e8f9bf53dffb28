package io.telrarel.orknux.server.diagram

import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param

interface DiagramNodeRepository : JpaRepository<DiagramNode, Long> {

    /** A diagram's nodes in drawing order, all of them. */
    fun findByDiagramIdOrderByPositionAsc(diagramId: Long): List<DiagramNode>

    fun countByDiagramId(diagramId: Long): Long

    /**
     * The flush runs before the delete so pending changes are not lost. The clear runs after it so
     * nodes loaded earlier are not served stale from the persistence context.
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("DELETE FROM DiagramNode n WHERE n.diagramId = :diagramId")
    fun deleteByDiagram(@Param("diagramId") diagramId: Long): Int

    /**
     * Nodes whose lowercased label or notes match the LIKE [pattern], among the given diagrams.
     */
    @Query(
        "SELECT n FROM DiagramNode n WHERE n.diagramId IN :diagramIds " +
            "AND (LOWER(n.label) LIKE :pattern OR LOWER(n.notes) LIKE :pattern)",
    )
    /**
     * Only the columns are lowercased, so the pattern must already be lowercase and carry its own
     * % wildcards. A node whose notes are null can still match on its label.
     */
    fun matching(
        @Param("diagramIds") diagramIds: Collection<Long>,
        @Param("pattern") pattern: String,
    ): List<DiagramNode>
}
