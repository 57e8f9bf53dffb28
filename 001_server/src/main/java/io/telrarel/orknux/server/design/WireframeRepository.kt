package io.telrarel.orknux.server.design

import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param

/**
 * Wireframes are found by id or listed per workspace.
 */
interface WireframeRepository : JpaRepository<Wireframe, Long> {

    /**
     * Newest first; id breaks ties between equal update times so the order is stable.
     */
    fun findByWorkspaceIdOrderByUpdatedAtDescIdDesc(workspaceId: Long): List<Wireframe>

    /**
     * Touches the wireframe at [id] without changing it, if it still stands at
     * [revision], so its row is held for the rest of the transaction.
     * `flushAutomatically` writes pending changes before the statement;
     * `clearAutomatically` drops entities read before it:
     *
     *  - `1`: the wireframe is at that revision and is now held.
     *  - `0`: the wireframe is gone or its revision has moved on.
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update Wireframe w set w.revision = w.revision where w.id = :id and w.revision = :revision")
    fun holdRevision(@Param("id") id: Long, @Param("revision") revision: Int): Int
}
