package io.telrarel.orknux.server.llm

import org.springframework.data.domain.Pageable
import org.springframework.data.domain.Slice
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query

/**
 * Data access for [LlmSessionEvent]. The searches take the tool names and row ids to leave out as
 * lists that are never empty (the callers pass a sentinel instead).
 */
interface LlmSessionEventRepository : JpaRepository<LlmSessionEvent, Long> {

    /** A session's events matching [term] in actor, content or result; an empty term matches all. */
    @Query(SEARCH)
    fun search(
        sessionId: Long,
        term: String,
        hideTools: Collection<String>,
        hiddenIds: Collection<Long>,
        pageable: Pageable,
    ): Slice<LlmSessionEvent>

    /** Same as [search], of the given kinds only. */
    @Query("$SEARCH and e.kind in :kinds")
    fun searchByKinds(
        sessionId: Long,
        kinds: Collection<LlmSessionEventKind>,
        term: String,
        hideTools: Collection<String>,
        hiddenIds: Collection<Long>,
        pageable: Pageable,
    ): Slice<LlmSessionEvent>

    fun findBySessionIdAndKindAndActorIn(sessionId: Long, kind: LlmSessionEventKind, actors: Collection<String>): List<LlmSessionEvent>

    /**
     * These are the events after a given one, oldest first.
     */
    fun findBySessionIdAndIdGreaterThanOrderByIdAsc(sessionId: Long, id: Long): List<LlmSessionEvent>

    /**
     * This is the latest event by id, which is not always the one with the latest `at`.
     */
    fun findFirstBySessionIdOrderByIdDesc(sessionId: Long): LlmSessionEvent?

    fun findFirstBySessionIdAndKindOrderByIdDesc(sessionId: Long, kind: LlmSessionEventKind): LlmSessionEvent?

    fun existsBySessionIdAndUnfinishedTrue(sessionId: Long): Boolean

    fun countBySessionId(sessionId: Long): Long

    /**
     * A session with no events is absent from the result, not listed with zero.
     */
    @Query("select e.sessionId as sessionId, count(e) as total from LlmSessionEvent e where e.sessionId in :ids group by e.sessionId")
    fun countsFor(ids: Collection<Long>): List<LlmSessionEventCount>

    /**
     * This runs as a derived delete, so it needs the caller's transaction.
     */
    fun deleteBySessionId(sessionId: Long)
}

/**
 * The term matches anywhere and ignores case. '%' and '_' in it act as LIKE wildcards. Hidden tool
 * names only remove TOOL lines, and hidden ids remove lines of any kind.
 */
private const val SEARCH = """
    select e from LlmSessionEvent e
    where e.sessionId = :sessionId
      and (:term = ''
        or lower(e.actor) like lower(concat('%', :term, '%'))
        or lower(coalesce(e.content, '')) like lower(concat('%', :term, '%'))
        or lower(coalesce(e.result, '')) like lower(concat('%', :term, '%')))
      and not (e.kind = io.telrarel.orknux.server.llm.LlmSessionEventKind.TOOL and e.actor in :hideTools)
      and e.id not in :hiddenIds
"""
