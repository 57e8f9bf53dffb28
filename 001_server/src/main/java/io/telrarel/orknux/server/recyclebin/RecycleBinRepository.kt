package io.telrarel.orknux.server.recyclebin

import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param
import java.time.OffsetDateTime

/**
 * Stores the recycle bin's entries.
 */
interface RecycleBinRepository : JpaRepository<RecycleBinEntry, Long> {

    /** A workspace's bin, newest first. */
    fun findByWorkspaceIdOrderByDeletedAtDescIdDesc(workspaceId: Long, pageable: Pageable): Page<RecycleBinEntry>

    /**
     * Only the columns a listing shows, without the payloads, newest first.
     */
    @Query(
        value = "select new io.telrarel.orknux.server.recyclebin.RecycleBinLine(" +
            "e.id, e.kind, e.name, e.deletedAt, e.deletedBy) " +
            "from RecycleBinEntry e where e.workspaceId = :workspaceId " +
            "order by e.deletedAt desc, e.id desc",
        countQuery = "select count(e) from RecycleBinEntry e where e.workspaceId = :workspaceId",
    )
    /**
     * The constructor expression keeps payloads out of the select; the separate count query lets
     * paging count without building those lines.
     */
    fun lines(@Param("workspaceId") workspaceId: Long, pageable: Pageable): Page<RecycleBinLine>

    /**
     * The original ids of a workspace's binned entries of one kind.
     */
    @Query(
        "select e.originalId from RecycleBinEntry e " +
            "where e.workspaceId = :workspaceId and e.kind = :kind",
    )
    /**
     * Only the original ids are read, so checking which originals of a kind are binned loads no
     * entry.
     */
    fun originalsIn(@Param("workspaceId") workspaceId: Long, @Param("kind") kind: RecycleBinKind): List<Long>

    /**
     * The original ids of entries of one kind binned before [before].
     */
    @Query(
        "select e.originalId from RecycleBinEntry e " +
            "where e.deletedAt < :before and e.kind = :kind",
    )
    /**
     * The cut-off is strict: an entry binned exactly at before is kept. It spans every workspace.
     */
    fun originalsDeletedBefore(@Param("before") before: OffsetDateTime, @Param("kind") kind: RecycleBinKind): List<Long>

    /**
     * True if any workspace's bin holds this original, since no workspace is given.
     */
    fun existsByKindAndOriginalId(kind: RecycleBinKind, originalId: Long): Boolean

    /**
     * Clears a workspace's bin.
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("delete from RecycleBinEntry e where e.workspaceId = :workspaceId")
    fun deleteByWorkspace(@Param("workspaceId") workspaceId: Long): Int

    /**
     * The ids of entries binned before [before].
     */
    @Query("select e.id from RecycleBinEntry e where e.deletedAt < :before")
    fun idsDeletedBefore(@Param("before") before: OffsetDateTime): List<Long>
}
