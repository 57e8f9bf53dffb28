package io.telrarel.orknux.server.diagram

import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param

/**
 * holdRevision sets the revision to itself, so the data is unchanged. As an update, though, it
 * locks the matched row until the transaction ends, and it checks the revision in the same
 * statement.
 */
interface DiagramRepository : JpaRepository<Diagram, Long> {

    /**
     * Touches a diagram only while it is still at [revision], without changing it.
     *
     * Returns the number of rows matched: zero when the diagram is gone or its revision has moved on.
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update Diagram d set d.revision = d.revision where d.id = :id and d.revision = :revision")
    fun holdRevision(
            @Param("id") id: Long,
            @Param("revision") revision: Int
    ): Int

    /**
     * A workspace's diagrams, most recently changed first; ties are broken by id, highest first.
     */
    fun findByWorkspaceIdOrderByUpdatedAtDescIdDesc(workspaceId: Long): List<Diagram>

    fun countByCatalogId(catalogId: Long): Long

    /**
     * Answers whether any diagram exists without counting them all.
     */
    fun existsByWorkspaceId(workspaceId: Long): Boolean
}
