package io.telrarel.orknux.server.llm

import io.telrarel.orknux.connector.model.ChatTurn
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.util.concurrent.ConcurrentHashMap
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service

/** Tools whose answers are kept untrimmed. */
private val UNTRIMMED_ANSWERS = setOf("tool_load", "tool_describe")

/** The most characters of a tool's answer the transcript keeps, for the tools not in [UNTRIMMED_ANSWERS]. */
private const val ANSWER_CHARS = 20_000

/**
 * Writes what happens in a session into its transcript, line by line, as the chats, editors and tools
 * that run agents go; and holds what the engine is writing or reading right now, which is never stored.
 */
@Service
class LlmSessionRecorder(
    private val sessions: LlmSessionRepository,
    private val events: LlmSessionEventRepository,
) {
    private val writingNow = ConcurrentHashMap<Long, SessionWriting>()

    /** The session under this workspace, prefix and key, opened on first use; its id. One at a time, so two callers of a new key share one session. */
    @Synchronized
    fun open(workspaceId: Long, prefix: String, key: String): Long {
        val sessionKey = LlmSessionKey.of(prefix, key)
        val held = sessions.findByWorkspaceIdAndSessionKey(workspaceId, sessionKey)
            ?: sessions.save(LlmSession(workspaceId = workspaceId, sessionKey = sessionKey, keyPrefix = prefix))
        return requireNotNull(held.id)
    }

    fun note(session: Long, text: String) {
        add(session, LlmSessionEventKind.NOTE, "", text)
    }

    fun userSaid(session: Long, who: String, text: String) {
        add(session, LlmSessionEventKind.USER, who, text)
    }

    fun agentSaid(session: Long, who: String, text: String) {
        add(session, LlmSessionEventKind.AGENT, who, text)
    }

    /** Opens the line of a tool call; its id, for [toolReturned]. */
    fun toolCalled(session: Long, name: String, arguments: String): Long? =
        add(session, LlmSessionEventKind.TOOL, name, arguments, unfinished = true).id

    /** Closes a tool call's line with its answer and how long it took. */
    fun toolReturned(line: Long?, result: String) {
        val event = line?.let { events.findByIdOrNull(it) } ?: return
        event.result = if (event.actor in UNTRIMMED_ANSWERS) result else result.take(ANSWER_CHARS)
        event.millis = Duration.between(event.at, OffsetDateTime.now()).toMillis()
        finish(event)
    }

    /** Opens a thinking line; its id, for [thinkingGrew] and [thoughtFor]. */
    fun thinking(session: Long, agent: String, text: String): Long? =
        add(session, LlmSessionEventKind.THINKING, agent, text, unfinished = true).id

    fun thinkingGrew(line: Long, text: String) {
        val event = events.findByIdOrNull(line) ?: return
        event.content = text
        event.revision = (event.revision.toLongOrNull() ?: 0).plus(1).toString()
        events.save(event)
    }

    fun thoughtFor(line: Long, text: String, millis: Long) {
        val event = events.findByIdOrNull(line) ?: return
        event.content = text
        event.millis = millis
        finish(event)
    }

    /** The engine stopped writing for this session. */
    fun quiet(session: Long) {
        writingNow.remove(session)
    }

    /** The engine has read the whole prompt. */
    fun readingDone(session: Long) {
        writingNow.computeIfPresent(session) { _, now -> now.copy(reading = null) }
    }

    fun writing(session: Long, agent: String, tool: String?, chars: Int) {
        writingNow.compute(session) { _, was ->
            SessionWriting(agent, tool, chars, was?.since ?: OffsetDateTime.now(), Instant.now(), was?.reading)
        }
    }

    fun reading(session: Long, agent: String, total: Long, cached: Long, processed: Long) {
        writingNow.compute(session) { _, was ->
            SessionWriting(agent, was?.tool, was?.chars ?: 0, was?.since ?: OffsetDateTime.now(), Instant.now(),
                SessionReading(total, cached, processed))
        }
    }

    /** What the engine is writing for this session right now, or null. */
    fun writingNow(session: Long): SessionWriting? = writingNow[session]

    /** What the person and the agent said after [eventId], as turns. */
    fun saidAfter(session: Long, eventId: Long): List<ChatTurn> =
        events.findBySessionIdAndIdGreaterThanOrderByIdAsc(session, eventId).mapNotNull {
            when (it.kind) {
                LlmSessionEventKind.USER -> ChatTurn("user", it.content.orEmpty())
                LlmSessionEventKind.AGENT -> ChatTurn("assistant", it.content.orEmpty())
                else -> null
            }
        }

    fun lastEventId(session: Long): Long? = events.findFirstBySessionIdOrderByIdDesc(session)?.id

    /** The tools found in this session so far. */
    fun toolsFound(session: Long): Set<String> =
        sessions.findByIdOrNull(session)?.toolsFound?.lines()?.filter { it.isNotBlank() }?.toSet().orEmpty()

    fun toolsFound(session: Long, names: Collection<String>) {
        val held = sessions.findByIdOrNull(session) ?: return
        held.toolsFound = names.toSortedSet().joinToString("\n")
        sessions.save(held)
    }

    private fun add(session: Long, kind: LlmSessionEventKind, actor: String, content: String, unfinished: Boolean = false) =
        events.save(LlmSessionEvent(sessionId = session, kind = kind, actor = actor.take(200), content = content, unfinished = unfinished))

    private fun finish(event: LlmSessionEvent) {
        event.unfinished = false
        event.revision = (event.revision.toLongOrNull() ?: 0).plus(1).toString()
        events.save(event)
    }
}
