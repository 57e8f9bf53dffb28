package io.telrarel.orknux.server.design

import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param

/**
 * Stores sheets.
 */
interface SheetRepository : JpaRepository<Sheet, Long> {

    /**
     * Newest first; equal update times fall back to the higher id, so the list order never changes
     * between calls.
     */
    fun findByWorkspaceIdOrderByUpdatedAtDescIdDesc(workspaceId: Long): List<Sheet>

    /**
     * Pins a sheet at the given revision from inside the writing transaction.
     *
     * Pending changes are flushed before the statement runs, and the
     * persistence context is cleared after it.
     *
     * Returns zero when the sheet is no longer at that revision.
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update Sheet s set s.revision = s.revision where s.id = :id and s.revision = :revision")
    fun holdRevision(
        @Param("id") id: Long,
        @Param("revision") revision: Int
    ): Int
}
