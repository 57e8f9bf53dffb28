package io.telrarel.orknux.server.chat

import java.time.OffsetDateTime
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param

interface ChatTurnRepository : JpaRepository<ChatTurnRecord, Long> {

    /** The turns last beaten before [before], oldest beat first. */
    fun findByBeatAtBeforeOrderByBeatAtAsc(before: OffsetDateTime): List<ChatTurnRecord>

    /** Sets the beat of every turn in [ids] to [now] and returns how many rows were touched. */
    @Modifying
    @Query("update ChatTurnRecord t set t.beatAt = :now where t.chatId in :ids")
    fun beat(
        @Param("ids") ids: Collection<Long>,
        @Param("now") now: OffsetDateTime,
    ): Int

    /**
     * Takes over a turn, counting one more resume, but only if its beat is still the one
     * [seen]; returns how many rows were touched.
     */
    @Modifying
    @Query("update ChatTurnRecord t set t.beatAt = :now, t.resumes = t.resumes + 1 where t.chatId = :id and t.beatAt = :seen")
    fun claim(
        @Param("id") id: Long,
        @Param("seen") seen: OffsetDateTime,
        @Param("now") now: OffsetDateTime,
    ): Int
}
