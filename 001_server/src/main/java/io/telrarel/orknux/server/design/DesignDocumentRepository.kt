package io.telrarel.orknux.server.design

import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.JpaSpecificationExecutor
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param

/**
 * Documents can be listed by fixed finders or filtered through the Specification from
 * documentFilter.
 */
interface DesignDocumentRepository : JpaRepository<DesignDocument, Long>,
    JpaSpecificationExecutor<DesignDocument> {

    // Newest first, ties broken by id.
    fun findByWorkspaceIdOrderByUpdatedAtDescIdDesc(workspaceId: Long): List<DesignDocument>

    /**
     * Counts documents in one catalog across all workspaces, since workspace is not part of the
     * condition.
     */
    fun countByCatalogId(catalogId: Long): Long

    /**
     * Naive lookup: a case-sensitive substring match over the document body.
     */
    fun findByWorkspaceIdAndContentContaining(
        workspaceId: Long,
        text: String
    ): List<DesignDocument>

    /**
     * No-op update that touches the row only while it is still at the given
     * revision, taking its row lock for the rest of the transaction. Returns
     * the number of rows updated; 0 means the revision no longer matched.
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update DesignDocument d set d.revision = d.revision where d.id = :id and d.revision = :revision")
    fun holdRevision(@Param("id") id: Long, @Param("revision") revision: Int): Int
}
