package io.telrarel.orknux.server.llm

import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param
import java.time.OffsetDateTime

/**
 * Every lookup here filters on promptTokens IS NOT NULL to mean the engine reported timings, since
 * the entity sets all timing columns together from one timings object or leaves them all null.
 */
interface SessionModelCallRepository : JpaRepository<SessionModelCall, Long> {

    /** Recent calls of ONE session, newest first. */
    fun findBySessionIdOrderByIdDesc(sessionId: Long, page: Pageable): List<SessionModelCall>

    /** Calls of one session whose engine reported timings (promptTokens is the probe), newest first. */
    fun findBySessionIdAndPromptTokensIsNotNullOrderByIdDesc(sessionId: Long, page: Pageable): List<SessionModelCall>

    /**
     * IN-SQL timing aggregates for one session's timings-bearing calls. Row: total prompt tokens, prompt ms,
     * generated tokens, generated ms, call count. A zero count means no call reported timings.
     */
    @Query(
        "SELECT SUM(c.promptTokens), SUM(c.promptMillis), SUM(c.generatedTokens), " +
            "SUM(c.generatedMillis), COUNT(c) FROM SessionModelCall c " +
            "WHERE c.sessionId = :session AND c.promptTokens IS NOT NULL"
    )
    /**
     * An aggregate query without GROUP BY always yields exactly one row; with no matching calls
     * the sums come back null and the count zero, so callers must check the count before dividing.
     */
    fun timedSums(@Param("session") session: Long): List<Array<Any?>>

    /** The newest timings-bearing calls of ONE model, newest first. */
    fun findByModelIdAndPromptTokensIsNotNullOrderByIdDesc(modelId: Long, page: Pageable): List<SessionModelCall>

    /**
     * One page of a model's timings-bearing calls in [since, until), newest first, with `before` as an
     * exclusive id cursor. Row: id, at, prompt tokens, prompt ms, generated tokens, generated ms.
     */
    @Query(
        "SELECT c.id, c.at, c.promptTokens, c.promptMillis, c.generatedTokens, c.generatedMillis " +
            "FROM SessionModelCall c WHERE c.modelId = :model AND c.promptTokens IS NOT NULL " +
            "AND c.at >= :since AND c.at < :until AND c.id < :before ORDER BY c.id DESC"
    )
    /**
     * Paging walks backwards by id: pass the smallest id of the previous page as before, and
     * Long.MAX_VALUE for the first page. The since bound is inclusive and until is exclusive, so
     * adjacent windows never share a call.
     */
    fun timedBetween(
        @Param("model") model: Long,
        @Param("since") since: OffsetDateTime,
        @Param("until") until: OffsetDateTime,
        @Param("before") before: Long,
        page: Pageable
    ): List<Array<Any?>>
}
