package io.telrarel.orknux.server.llm

import io.telrarel.orknux.server.attachment.InstallationSettings
import io.telrarel.orknux.server.flag.ConcealedTools
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Sort
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.graphql.data.method.annotation.SchemaMapping
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Controller
import org.springframework.transaction.annotation.Transactional
import tools.jackson.databind.ObjectMapper

/**
 * Reads agent sessions as the shell and the web show them: a session, its transcript a page at a time,
 * its family of subagents, what it is writing now; and keeps notes on them and removes them. Every read
 * goes through [SessionVisibility], so a session the caller may not read is not found.
 */
@Controller
class LlmSessionAPI(
    private val sessions: LlmSessionRepository,
    private val events: LlmSessionEventRepository,
    private val notes: LlmSessionNoteRepository,
    private val store: LlmSessionStoreRepository,
    private val prompts: LlmSessionPromptRepository,
    private val frames: LlmSessionFrameRepository,
    private val recorder: LlmSessionRecorder,
    private val family: SessionFamily,
    private val visibility: SessionVisibility,
    private val access: WorkspaceAccess,
    private val settings: InstallationSettings,
    private val audit: WorkspaceAuditRecorder,
    private val mapper: ObjectMapper,
) {

    @QueryMapping
    @Transactional(readOnly = true)
    fun llmSession(@Argument id: Long): LlmSessionView = view(visibility.requireReadable(id))

    @QueryMapping
    @Transactional(readOnly = true)
    fun llmSessionEvents(
        @Argument sessionId: Long,
        @Argument page: Int?,
        @Argument size: Int?,
        @Argument ascending: Boolean?,
    ): LlmSessionEventPageView {
        visibility.requireReadable(sessionId)
        // Administrators see concealed tools and unscrubbed agent details, and everyone else does
        // not.
        val reveal = access.isAdmin()
        val direction = if (ascending == true) Sort.Direction.ASC else Sort.Direction.DESC
        // A negative page becomes 0, and the size is held to 1..500 with 50 as the default.
        // Sorting by `at` and then `id` keeps events with equal times in the same order from page
        // to page.
        val pageable = PageRequest.of((page ?: 0).coerceAtLeast(0), (size ?: DEFAULT_EVENTS).coerceIn(1, MOST_EVENTS),
            Sort.by(direction, "at", "id"))
        // An empty term matches every event, so only concealment filters this page.
        val slice = events.search(sessionId, "", ConcealedTools.hiddenFrom(reveal),
            ConcealedTools.hiddenRows(reveal, sessionId, events), pageable)
        // A Slice only tells whether another page follows and does not count the total.
        return LlmSessionEventPageView(slice.content.map { event(it, reveal) }, slice.hasNext())
    }

    /** The session's whole family, root first, then its subagents below it, each with its depth. */
    @QueryMapping
    @Transactional(readOnly = true)
    fun llmSessionFamily(@Argument id: Long): List<LlmSessionMemberView> {
        val session = visibility.requireReadable(id)
        // The last ancestor is the root. A session with no ancestors is its own root.
        val root = family.ancestorsOf(id).lastOrNull() ?: id
        // The requested session is added by hand so it is among the members even if family.of
        // leaves it out.
        val members = sessions.findAllById(family.of(id)).associateBy { requireNotNull(it.id) } + (id to session)
        fun depthOf(member: LlmSession): Int {
            var depth = 0
            var at = member
            // The walk stops after as many steps as there are members, so a loop in the parent
            // links cannot spin forever. It also stops at a parent that is not among the members.
            while (at.id != root && depth < members.size) {
                at = members[at.parentSessionId] ?: break
                depth++
            }
            return depth
        }
        val reader = visibility.reader()
        // Members the reader may not see are dropped. Depth is still measured through all members,
        // so a visible subagent keeps its true depth.
        return members.values.filter { visibility.mayRead(it, reader) }.sortedBy { it.id }.map {
            val memberId = requireNotNull(it.id)
            LlmSessionMemberView(
                id = memberId,
                key = it.sessionKey,
                title = it.title ?: it.sessionKey,
                main = memberId == root,
                depth = depthOf(it),
                active = active(memberId),
                working = working(memberId),
                lastEventAt = lastEventAt(memberId),
            )
        }
    }

    @QueryMapping
    fun llmSessionWriting(@Argument id: Long): SessionWritingView? {
        visibility.requireReadable(id)
        // Null when the engine is not writing for the session now.
        val now = recorder.writingNow(id) ?: return null
        return SessionWritingView(
            agent = now.agent,
            tool = now.tool,
            chars = now.chars,
            since = now.since.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
            promptTotal = now.reading?.total,
            promptCached = now.reading?.cached,
            promptProcessed = now.reading?.processed,
        )
    }

    @QueryMapping
    @Transactional(readOnly = true)
    fun llmSessionNotes(@Argument sessionId: Long): List<LlmSessionNoteView> {
        visibility.requireReadable(sessionId)
        return notes.findBySessionIdOrderByWrittenAtAscIdAsc(sessionId).map(::note)
    }

    @MutationMapping
    @Transactional
    fun addLlmSessionNote(@Argument sessionId: Long, @Argument note: String): LlmSessionNoteView {
        // Read access is enough to add a note.
        val session = visibility.requireReadable(sessionId)
        val saved = notes.save(LlmSessionNote(sessionId = sessionId, note = note, writtenBy = who()))
        audit.record(session.workspaceId, WorkspaceAuditCategory.WORKSPACE, "Note added to session #$sessionId")
        return note(saved)
    }

    /** Removes the session with its subagents' sessions, their transcripts, notes, stores, prompts and frames. */
    @MutationMapping
    @Transactional
    fun removeLlmSession(@Argument id: Long): Boolean {
        val session = visibility.requireReadable(id)
        if (!settings.sessionsRemovable()) throw SessionsNotRemovableException()
        // The session itself and its relatives are removed, but its ancestors are not, so removing
        // a subagent leaves the sessions above it.
        val gone = listOf(id) + family.relativesOf(id).filter { it !in family.ancestorsOf(id) }
        // Rows that hang from a session go first, and the sessions themselves last.
        gone.forEach { one ->
            events.deleteBySessionId(one)
            notes.deleteAll(notes.findBySessionIdOrderByWrittenAtAscIdAsc(one))
            store.deleteAll(store.findBySessionId(one))
            prompts.deleteBySessionId(one)
            // The frame shares the session's id, and not every session has one.
            if (frames.existsById(one)) frames.deleteById(one)
        }
        sessions.deleteAllById(gone)
        audit.record(session.workspaceId, WorkspaceAuditCategory.WORKSPACE, "Session #$id removed")
        return true
    }

    /** The agent's details, read from the JSON the session keeps, with what a non-administrator may not see scrubbed. */
    @SchemaMapping(typeName = "LlmSession", field = "agentDetails")
    fun agentDetails(session: LlmSessionView): Map<*, *>? {
        val details = session.agentDetails ?: return null
        val shown = if (access.isAdmin()) details else ConcealedTools.scrubDetails(details, mapper)
        // Details that do not parse as a JSON object come back as null instead of failing the
        // field.
        return runCatching { mapper.readValue(shown, Map::class.java) }.getOrNull()
    }

    private fun view(session: LlmSession): LlmSessionView {
        val id = requireNotNull(session.id)
        return LlmSessionView(
            id = id,
            workspaceId = session.workspaceId,
            key = session.sessionKey,
            keyPrefix = session.keyPrefix,
            eventCount = events.countBySessionId(id).toInt(),
            createdAt = session.createdAt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
            lastEventAt = lastEventAt(id),
            title = session.title,
            parentId = session.parentSessionId,
            active = active(id),
            working = working(id),
            subagentCount = sessions.subagentCountsFor(listOf(id)).firstOrNull()?.total?.toInt() ?: 0,
            agentDetails = session.agentDetails,
            spent = SessionSpendView(
                inputTokens = session.spentInputTokens,
                outputTokens = session.spentOutputTokens,
                cachedInputTokens = session.spentCachedInputTokens,
                cost = session.spentCost.takeIf { it.signum() > 0 }?.stripTrailingZeros()?.toPlainString(),
                partlyUnpriced = session.spentPartlyUnpriced,
            ),
        )
    }

    private fun event(event: LlmSessionEvent, reveal: Boolean) = LlmSessionEventView(
        id = requireNotNull(event.id),
        at = event.at.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
        kind = event.kind,
        actor = event.actor,
        content = if (event.kind == LlmSessionEventKind.AGENT_DETAILS && !reveal) {
            // Only agent-details lines are scrubbed for non-administrators, and every other kind
            // is shown as stored.
            event.content?.let { ConcealedTools.scrubDetails(it, mapper) }
        } else {
            event.content
        },
        result = event.result,
        millis = event.millis,
        unfinished = event.unfinished,
    )

    private fun note(note: LlmSessionNote) = LlmSessionNoteView(
        id = requireNotNull(note.id),
        note = note.note,
        writtenBy = note.writtenBy,
        writtenAt = note.writtenAt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
    )

    private fun lastEventAt(session: Long): String? =
        events.findFirstBySessionIdOrderByIdDesc(session)?.at?.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

    /** Something happened in the session within the installation's active window. */
    private fun active(session: Long): Boolean {
        // A session with no events is active only while it is working. The latest event is picked
        // by id, not by time.
        val last = events.findFirstBySessionIdOrderByIdDesc(session)?.at ?: return working(session)
        return last.isAfter(OffsetDateTime.now().minusSeconds(settings.sessionsActiveWindowSeconds())) || working(session)
    }

    /** The engine is writing for the session, or a line of it is still open. */
    private fun working(session: Long): Boolean =
        recorder.writingNow(session) != null || events.existsBySessionIdAndUnfinishedTrue(session)

    /**
     * "system" stands in when no one is authenticated.
     */
    private fun who(): String = SecurityContextHolder.getContext().authentication?.name ?: "system"

    private companion object {
        /**
         * Events per page when the caller gives no size, and the most a caller may ask for.
         */
        const val DEFAULT_EVENTS = 50
        const val MOST_EVENTS = 500
    }
}
