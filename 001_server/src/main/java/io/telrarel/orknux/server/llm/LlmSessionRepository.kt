package io.telrarel.orknux.server.llm

import java.math.BigDecimal
import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param
import org.springframework.transaction.annotation.Transactional

/**
 * Data access for [LlmSession].
 */
interface LlmSessionRepository : JpaRepository<LlmSession, Long> {
    /**
     * Find a session by `workspaceId` + `sessionKey`.
     */
    fun findByWorkspaceIdAndSessionKey(workspaceId: Long, sessionKey: String): LlmSession?

    /**
     * The subagent sessions belonging to [parentSessionId], oldest first. Empty for a parent that spawned none.
     */
    fun findByParentSessionIdOrderByCreatedAtAscIdAsc(parentSessionId: Long): List<LlmSession>

    /**
     * The subagent sessions belonging to any of [parentSessionIds], ordered by id — one query for all parents.
     */
    fun findByParentSessionIdInOrderByIdAsc(parentSessionIds: Collection<Long>): List<LlmSession>

    /**
     * Session search within a workspace. Case-insensitive match on [LlmSession.sessionKey] or [LlmSession.keyPrefix].
     *
     * When [includeSubagents] is `false` sessions with a parent session are hidden.
     *
     * Chat sessions (keys starting with `chat:<uuid>`) are listed when [everyone] is `true`, when the key is [chat]
     * or lies below it, or when a chat session of [person] in the same workspace owns the conversation.
     * Other sessions are always listed.
     */
    @Query(
        value = SEARCH_SELECT + SEARCH_FILTER,
        countQuery = SEARCH_COUNT_SELECT + SEARCH_FILTER
    )
    /**
     * Sorting comes from [pageable]. An empty [search] matches every key, and an empty [chat]
     * turns off the key-match branch of the chat visibility check.
     */
    fun search(
        workspaceId: Long,
        search: String,
        includeSubagents: Boolean,
        everyone: Boolean,
        person: String,
        chat: String,
        pageable: Pageable
    ): Page<LlmSession>

    /** Same filter as [search], ordered by event count (ascending), newest first on ties. */
    @Query(
        value = SEARCH_SELECT + SEARCH_FILTER +
            "order by (select count(e) from LlmSessionEvent e where e.sessionId = s.id) asc, s.id desc\n        ",
        countQuery = SEARCH_COUNT_SELECT + SEARCH_FILTER
    )
    /**
     * The trailing `s.id desc` breaks ties between sessions with equal counts. Without it, paging
     * could repeat or skip rows from one page to the next.
     */
    fun searchByLinesAscending(
        workspaceId: Long,
        search: String,
        includeSubagents: Boolean,
        everyone: Boolean,
        person: String,
        chat: String,
        pageable: Pageable
    ): Page<LlmSession>

    /** Same filter as [search], ordered by event count (descending), newest first on ties. */
    @Query(
        value = SEARCH_SELECT + SEARCH_FILTER +
            "order by (select count(e) from LlmSessionEvent e where e.sessionId = s.id) desc, s.id desc\n        ",
        countQuery = SEARCH_COUNT_SELECT + SEARCH_FILTER
    )
    /**
     * Same tie-break as [searchByLinesAscending]. Sessions with no events sort last.
     */
    fun searchByLinesDescending(
        workspaceId: Long,
        search: String,
        includeSubagents: Boolean,
        everyone: Boolean,
        person: String,
        chat: String,
        pageable: Pageable
    ): Page<LlmSession>

    /** Same filter as [search], ordered by subagent count (ascending), newest first on ties. */
    @Query(
        value = SEARCH_SELECT + SEARCH_FILTER +
            "order by (select count(c) from LlmSession c where c.parentSessionId = s.id) asc, s.id desc\n        ",
        countQuery = SEARCH_COUNT_SELECT + SEARCH_FILTER
    )
    /**
     * Each result row runs a correlated subquery over [LlmSession] to get its sort key. Sessions
     * with no children count as zero, so they come first here.
     */
    fun searchBySubagentsAscending(
        workspaceId: Long,
        search: String,
        includeSubagents: Boolean,
        everyone: Boolean,
        person: String,
        chat: String,
        pageable: Pageable
    ): Page<LlmSession>

    /** Same filter as [search], ordered by subagent count (descending), newest first on ties. */
    @Query(
        value = SEARCH_SELECT + SEARCH_FILTER +
            "order by (select count(c) from LlmSession c where c.parentSessionId = s.id) desc, s.id desc\n        ",
        countQuery = SEARCH_COUNT_SELECT + SEARCH_FILTER
    )
    /**
     * Same tie-break as the other sorted variants. Sessions with no subagents sort last.
     */
    fun searchBySubagentsDescending(
        workspaceId: Long,
        search: String,
        includeSubagents: Boolean,
        everyone: Boolean,
        person: String,
        chat: String,
        pageable: Pageable
    ): Page<LlmSession>

    /**
     * Add to a session's running totals in a single atomic `UPDATE` (`spent = spent + delta`), so two
     * concurrent calls for the same session cannot lose an increment the way a read-modify-write would.
     * [LlmSession.spentPartlyUnpriced] is only set when [unpriced] is `true` (a `CASE` keeps it otherwise).
     * Returns the affected row count (0 when the session does not exist).
     */
    @Modifying
    @Transactional
    @Query(
        "UPDATE LlmSession s SET s.spentInputTokens = s.spentInputTokens + :input, " +
            "s.spentOutputTokens = s.spentOutputTokens + :output, " +
            "s.spentCachedInputTokens = s.spentCachedInputTokens + :cached, " +
            "s.spentCost = s.spentCost + :cost, " +
            "s.spentPartlyUnpriced = (CASE WHEN :unpriced = true THEN true ELSE s.spentPartlyUnpriced END) " +
            "WHERE s.id = :id",
    )
    /**
     * This is a bulk JPQL update, so it skips the persistence context. An [LlmSession] already
     * loaded in the same context keeps its old totals until it is refreshed. Every delta adds to
     * the current value. Passing a negative amount lowers the totals, and passing zero leaves them
     * unchanged.
     */
    fun addSpend(
        @Param("id") id: Long,
        @Param("input") input: Long,
        @Param("output") output: Long,
        @Param("cached") cached: Long,
        @Param("cost") cost: BigDecimal,
        @Param("unpriced") unpriced: Boolean,
    ): Int

    /**
     * Subagent-session counts for a set of parents in one aggregate query — one row per parent id with its
     * count (parents with none are absent).
     */
    @Query(
        """
        select s.parentSessionId as sessionId, count(s) as total from LlmSession s
        where s.parentSessionId in :ids
        group by s.parentSessionId
        """
    )
    /**
     * The aliases `sessionId` and `total` must match the property names of the
     * [LlmSessionEventCount] projection. Renaming either one breaks the mapping even though the
     * query itself still runs. A parent id missing from the result should be read as zero
     * subagents.
     */
    fun subagentCountsFor(ids: Collection<Long>): List<LlmSessionEventCount>
}

/**
 * The select and count heads start with a newline so that concatenating them with [SEARCH_FILTER]
 * always leaves whitespace between the parts.
 */
private const val SEARCH_SELECT = "\n        select s from LlmSession s"

/**
 * The count query reuses the same filter but has no `order by`. This keeps the page total the same
 * whichever sort variant is used.
 */
private const val SEARCH_COUNT_SELECT = "\n        select count(s) from LlmSession s"

/**
 * JPQL condition for chat visibility: a session whose key is not of the form `chat:<uuid>` is always listed;
 * a chat session is listed when [everyone][LlmSessionRepository.search] is set, when its key equals `:chat`
 * or starts with `:chat:`, or when a chat session of `:person` in the same workspace owns the conversation.
 */
private const val CHATS_VISIBILITY_CLAUSE =
    "\n            (\n" +
        "              :everyone = true\n" +
        "              or s.sessionKey not like 'chat:________-____-____-____-____________%'\n" +
        "              or (:chat <> '' and (s.sessionKey = :chat or s.sessionKey like concat(:chat, ':%')))\n" +
        "              or exists (\n" +
        "                select c.id from io.telrarel.orknux.server.chat.ChatSession c\n" +
        "                where c.workspaceId = s.workspaceId\n" +
        "                  and c.userId = :person\n" +
        "                  and (\n" +
        "                    s.sessionKey = concat('chat:', c.conversationId)\n" +
        "                    or s.sessionKey like concat('chat:', c.conversationId, ':%')\n" +
        "                  )\n" +
        "              )\n" +
        "            )\n" +
        "        "

/** Shared `where` part of the session search queries. */
private const val SEARCH_FILTER =
    "\n        \n" +
        "        where s.workspaceId = :workspaceId\n" +
        "          and (:includeSubagents = true or s.parentSessionId is null)\n" +
        "          and (\n" +
        "            :search = ''\n" +
        "            or lower(s.sessionKey) like lower(concat('%', :search, '%'))\n" +
        "            or lower(coalesce(s.keyPrefix, '')) like lower(concat('%', :search, '%'))\n" +
        "          )\n" +
        "          and " + CHATS_VISIBILITY_CLAUSE + "\n\n        "
