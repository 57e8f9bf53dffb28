/*
 * Reads, prunes and touches EditorAsk rows through Spring Data JPA. The method-name query finds
 * the newest row for a user, kind and item. The two @Modifying queries run as bulk statements and
 * must be called inside a transaction.
 */
package io.telrarel.orknux.server.design

import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param
import java.time.OffsetDateTime

/**
 * forgetBefore deletes that user's rows for the same kind and item whose id is below keep. For
 * example, keep=42 drops 40 and 41 but leaves 42 and later. It returns the number of rows deleted.
 */
interface EditorAskRepository : JpaRepository<EditorAsk, Long> {
    /** The latest question on this node by this person. */
    fun findFirstByUserIdAndKindAndItemIdOrderByIdDesc(userId: String, kind: String, itemId: Long): EditorAsk?

    @Modifying
    @Query("delete from EditorAsk a where a.userId = :userId and a.kind = :kind and a.itemId = :itemId and a.id < :keep")
    fun forgetBefore(
        @Param("userId") userId: String,
        @Param("kind") kind: String,
        @Param("itemId") itemId: Long,
        @Param("keep") keep: Long,
    ): Int

    /** Sets the heartbeat time of the given questions to [now]. */
    @Modifying
    @Query("update EditorAsk a set a.beatAt = :now where a.id in :ids")
    fun beat(@Param("ids") ids: Collection<Long>, @Param("now") now: OffsetDateTime): Int
}
