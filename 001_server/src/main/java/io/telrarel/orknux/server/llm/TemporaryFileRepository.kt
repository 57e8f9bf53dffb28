package io.telrarel.orknux.server.llm

import java.time.OffsetDateTime
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query

/**
 * Queries split rows at the same instant as TemporaryFile.expired: expiresAt equal to now counts
 * as expired, never live, so expiredIds and liveIn never both return one row for the same now.
 */
interface TemporaryFileRepository : JpaRepository<TemporaryFile, Long> {

    /** Ids of files whose retention window has closed. */
    @Query("select t.id from TemporaryFile t where t.expiresAt <= :now")
    fun expiredIds(now: OffsetDateTime): List<Long>

    /** The live attachments in a session, soonest-deadline first. */
    @Query("select t from TemporaryFile t where t.sessionId = :sessionId and t.expiresAt > :now order by t.expiresAt")
    fun liveIn(sessionId: Long, now: OffsetDateTime): List<TemporaryFile>

    /** The number of live rows across the whole instance. */
    @Query("select count(t) from TemporaryFile t where t.expiresAt > :now")
    fun countLive(now: OffsetDateTime): Long
}
