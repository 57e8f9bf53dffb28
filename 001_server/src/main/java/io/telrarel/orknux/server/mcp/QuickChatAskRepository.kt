package io.telrarel.orknux.server.mcp

import java.time.OffsetDateTime
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param

/**
 * Asks are never deleted here: clearing only flags rows, so the newest-ask lookup must skip
 * cleared ones.
 */
interface QuickChatAskRepository : JpaRepository<QuickChatAsk, Long> {

    /** The newest uncleared ask of this user in this workspace. */
    fun findFirstByWorkspaceIdAndUserIdAndClearedFalseOrderByIdDesc(
        workspaceId: Long, userId: String,
    ): QuickChatAsk?

    /** Asks in [status] whose beat is older than [before], oldest beat first. */
    fun findByStatusAndBeatAtBeforeOrderByBeatAtAsc(status: QuickChatAskStatus, before: OffsetDateTime): List<QuickChatAsk>

    /**
     * Marks every uncleared ask of the user in the workspace as cleared and returns how many rows
     * changed; a second call returns 0.
     */
    @Modifying
    @Query("update QuickChatAsk a set a.cleared = true where a.workspaceId = :workspaceId and a.userId = :userId and a.cleared = false")
    fun clear(@Param("workspaceId") workspaceId: Long, @Param("userId") userId: String): Int

    /** Refreshes the beat of the given asks. */
    @Modifying
    @Query("update QuickChatAsk a set a.beatAt = :now where a.id in :ids")
    fun beat(@Param("ids") ids: Collection<Long>, @Param("now") now: OffsetDateTime): Int

    /**
     * Atomically takes a waiting ask: it moves the beat only if the row still carries the beat
     * that was read. Of two concurrent claims, the loser gets `0`. Bumps [QuickChatAsk.resumes].
     */
    @Modifying
    @Query("update QuickChatAsk a set a.beatAt = :now, a.resumes = a.resumes + 1 where a.id = :id and a.beatAt = :seen and a.status = :waiting")
    fun claim(
        @Param("id") id: Long,
        @Param("seen") seen: OffsetDateTime,
        @Param("now") now: OffsetDateTime,
        @Param("waiting") waiting: QuickChatAskStatus,
    ): Int
}
