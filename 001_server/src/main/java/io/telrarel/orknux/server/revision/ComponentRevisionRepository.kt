/*
 * Gives JPA access to ComponentRevision rows, looked up by kind and component id. summaries and
 * idsNewestFirst both order by recordedAt descending with id breaking ties, so they list a
 * component's history in the same order. componentsHoldingMoreThan finds components over a cap,
 * and the recorder then trims each one by keeping the first kept ids of idsNewestFirst and
 * deleting the rest.
 */
package io.telrarel.orknux.server.revision

import java.time.OffsetDateTime
import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param

interface ComponentRevisionRepository : JpaRepository<ComponentRevision, Long> {

    /**
     * The history list fetches only [RevisionSummary]'s fields, newest
     * first.
     */
    @Query(
        """
        SELECT new io.telrarel.orknux.server.revision.RevisionSummary(
          r.id, r.kind, r.componentId, r.name, r.savedAt, r.savedBy, r.recordedAt, r.door)
        FROM ComponentRevision r
        WHERE r.kind = :kind AND r.componentId = :componentId
        ORDER BY r.recordedAt DESC, r.id DESC
        """
    )
    /**
     * The pageable sets how many rows come back. The recorder passes page 0 with a size clamped to
     * 1..200, so a limit of 500 yields at most the 200 newest summaries.
     */
    fun summaries(@Param("kind") kind: ComponentRevisionKind, @Param("componentId") componentId: Long, pageable: Pageable): List<RevisionSummary>

    /**
     * Derived from its name, this removes every revision matching both kind and component id, and
     * deletes nothing when none match.
     */
    fun deleteByKindAndComponentId(kind: ComponentRevisionKind, componentId: Long)

    /**
     * Ids of revisions recorded before [before], leaving out document and
     * diagram revisions.
     */
    @Query("select r.id from ComponentRevision r where r.recordedAt < :before and r.kind <> io.telrarel.orknux.server.revision.ComponentRevisionKind.DOCUMENT and r.kind <> io.telrarel.orknux.server.revision.ComponentRevisionKind.DIAGRAM")
    fun idsRecordedBefore(before: OffsetDateTime): List<Long>

    /** The component's history newest-first, ids only. */
    @Query("select r.id from ComponentRevision r where r.kind = :kind and r.componentId = :componentId order by r.recordedAt desc, r.id desc")
    fun idsNewestFirst(@Param("kind") kind: ComponentRevisionKind, @Param("componentId") componentId: Long): List<Long>

    /** One kind's components holding more than [kept] rows — see pruneAll. */
    @Query("select r.componentId from ComponentRevision r where r.kind = :kind group by r.componentId having count(r.id) > :kept")
    fun componentsHoldingMoreThan(@Param("kind") kind: ComponentRevisionKind, @Param("kept") kept: Long): List<Long>
}
