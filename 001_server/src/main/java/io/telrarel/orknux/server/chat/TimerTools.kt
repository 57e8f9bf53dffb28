package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.ToolCall
import io.telrarel.orknux.connector.model.ToolParameterSpec
import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.agent.WakeNote
import io.telrarel.orknux.server.attachment.InstallationSettings
import io.telrarel.orknux.server.llm.LlmSessionEventKind
import io.telrarel.orknux.server.llm.LlmSessionEventRepository
import io.telrarel.orknux.server.llm.SessionEvent
import io.telrarel.orknux.server.llm.SessionEventKind
import io.telrarel.orknux.server.llm.SessionEventRepository
import io.telrarel.orknux.server.llm.SessionInbox
import java.time.OffsetDateTime
import org.springframework.stereotype.Service
import tools.jackson.databind.ObjectMapper

/**
 * Timers an agent sets on itself: a note booked in its session's inbox for a time, which wakes
 * the session when it falls due (or reaches the running turn between two steps). An answer given
 * with [FINISH] books one too, that runs the agent again on the question it answered ([WakeNote]).
 */
@Service
class TimerTools(
    private val inbox: SessionInbox,
    private val events: SessionEventRepository,
    private val mapper: ObjectMapper,
    private val transcript: LlmSessionEventRepository,
    private val settings: InstallationSettings,
) {
    /** The timer tools for one conversation; null when there is no session. */
    fun shed(session: Long?): ToolShed? = session?.let { Shed(it) }

    /**
     * Bound to one session: every post, lookup and withdrawal below uses it.
     */
    private inner class Shed(private val session: Long) : ToolShed {
        /**
         * FINISH is offered only while agentSleepTimes is above zero; listOfNotNull drops it
         * otherwise.
         */
        override fun specs(): List<ToolSpec> = listOfNotNull(
            ToolSpec(
                SET,
                "Sets a timer on yourself: after seconds seconds you are told, with your note - between two " +
                    "steps if you are working, or by being started again if you have finished. For something to " +
                    "do again and again use schedule_set. Answers the timer's id and when it rings.",
                listOf(
                    ToolParameterSpec(SECONDS, "How many seconds from now it rings.", required = true, schema = mapOf("type" to "integer")),
                    ToolParameterSpec(NOTE, "What to remind yourself of when it rings.", required = true),
                ),
                summary = "a reminder for yourself, once, after some seconds",
            ),
            ToolSpec(
                CANCEL,
                "Cancels a timer that has not rung yet, by the id $SET gave.",
                listOf(ToolParameterSpec(ID, "The timer's id.", required = true, schema = mapOf("type" to "integer"))),
                summary = "cancel a timer",
            ),
            ToolSpec(LIST, "Lists this conversation's timers that have not rung yet.", readOnly = true, summary = "list the timers to come"),
            ToolSpec(
                FINISH,
                "Ends your turn with answer, said as your answer, and has you run again after wake_after_ms " +
                    "(at most ${settings.agentSleepSeconds()} seconds) on the question you were answering, with your note. " +
                    "You may be run again so ${settings.agentSleepTimes()} times in a row; a message from the person starts " +
                    "the count again. To wait for something one of your tools can see, use watcher_set instead.",
                listOf(
                    ToolParameterSpec(ANSWER, "Your answer, for now.", required = true),
                    ToolParameterSpec(WAKE_AFTER, "How many milliseconds from now you are run again.", required = true, schema = mapOf("type" to "integer")),
                    ToolParameterSpec(NOTE, "What to tell yourself when you are run again.", required = true),
                ),
                summary = "answer, and be run again after some time",
            ).takeIf { settings.agentSleepTimes() > 0 },
        )

        override fun handles(name: String): Boolean = name == SET || name == CANCEL || name == LIST || name == FINISH

        override fun run(call: ToolCall): String {
            // Blank arguments read as an empty object, so each missing field falls to its default
            // and is refused below. Only text that fails to parse as JSON gets this error.
            val args = runCatching { mapper.readTree(call.arguments.ifBlank { "{}" }) }.getOrNull()
                ?: return refuse("The arguments were not JSON.")
            // Anything reaching the else branch is LIST, since handles admits only these four
            // names.
            return when (call.name) {
                SET -> {
                    // A missing or non-numeric seconds reads as 0 and is refused.
                    val seconds = args.path(SECONDS).asLong(0)
                    if (seconds < 1) return refuse("Say in seconds, a whole number from 1, when it rings.")
                    val note = args.path(NOTE).asString("").trim()
                    if (note.isEmpty()) return refuse("Say in note what to remind yourself of.")
                    val at = OffsetDateTime.now().plusSeconds(seconds)
                    // The note is stored behind RANG; noteOf strips it again for the listing.
                    val id = inbox.posted(session, SessionEventKind.TIMER, RANG + note, at)
                    mapper.writeValueAsString(mapOf("id" to id, "ringsAt" to at.toString(), "note" to note))
                }
                FINISH -> {
                    if (args.path(ANSWER).asString("").isBlank()) return refuse("Say in answer what you answer now.")
                    val after = args.path(WAKE_AFTER).asLong(0)
                    if (after < 1) return refuse("Say in wake_after_ms, a whole number from 1, when you are run again.")
                    val note = args.path(NOTE).asString("").trim()
                    if (note.isEmpty()) return refuse("Say in note what to tell yourself when you are run again.")
                    // The wakes in a row are the answers given with a wake since the person last spoke.
                    val asked = transcript.findFirstBySessionIdAndKindOrderByIdDesc(session, LlmSessionEventKind.USER)
                    // spent counts this wake too. It is 1 plus the earlier FINISH calls, since the
                    // last USER event, that were not refused. With no user message the whole
                    // session counts, from id 0. For example, with allowed 3 and two earlier
                    // wakes, spent is 3 and passes; the next is 4 and is refused.
                    val spent = 1 + transcript.findBySessionIdAndIdGreaterThanOrderByIdAsc(session, asked?.id ?: 0)
                        .count { it.kind == LlmSessionEventKind.TOOL && it.actor == FINISH && it.result?.startsWith("{\"error\"") == false }
                    val allowed = settings.agentSleepTimes()
                    if (spent > allowed) return refuse("You were run again $allowed times in a row, as many as you may be: answer without a wake.")
                    // The wait is capped at agentSleepSeconds, then turned from milliseconds into
                    // nanoseconds. With a cap of 60, a wake of 90000 becomes 60000 ms and one of
                    // 5000 stays 5 s.
                    val at = OffsetDateTime.now().plusNanos(after.coerceAtMost(settings.agentSleepSeconds() * 1000L) * 1_000_000)
                    // With no user message in the session, the question handed to wokenQuestion is
                    // empty.
                    val id = inbox.posted(session, SessionEventKind.TIMER, WakeNote.wokenQuestion(asked?.content.orEmpty(), note, spent, allowed), at)
                    mapper.writeValueAsString(mapOf("id" to id, "wakesAt" to at.toString(), "wait" to spent, "of" to allowed))
                }
                CANCEL -> {
                    val id = args.path(ID).asLong(0)
                    // Only a TIMER event may be withdrawn. A missing id reads as 0 and takes the
                    // same refusal as any id not found.
                    val pending = events.findById(id).orElse(null)?.takeIf { it.kind == SessionEventKind.TIMER }
                    if (pending == null || !inbox.withdraw(session, id)) refuse("There is no timer #$id waiting to ring in this conversation.")
                    else mapper.writeValueAsString(mapOf("cancelled" to id))
                }
                else -> mapper.writeValueAsString(
                    mapOf(
                        "timers" to events.findTop100BySessionIdAndKindOrderByCreatedAtDescIdDesc(session, SessionEventKind.TIMER)
                            .filter { it.deliveredAt == null }
                            .map { mapOf("id" to it.id, "ringsAt" to it.dueAt.toString(), "note" to noteOf(it)) },
                    ),
                )
            }
        }

        /**
         * Every refusal starts with {"error", which the wake count above relies on to skip refused
         * FINISH calls.
         */
        private fun refuse(text: String) = mapper.writeValueAsString(mapOf("error" to text))
    }

    /**
     * FINISH is both a tool name and the actor matched in the transcript when wakes in a row are
     * counted; renaming it changes both.
     */
    companion object {
        const val SET = "timer_set"
        const val CANCEL = "timer_cancel"
        const val LIST = "timer_list"
        const val FINISH = "finish_answer"
        const val ANSWER = "answer"
        private const val WAKE_AFTER = "wake_after_ms"
        private const val SECONDS = "seconds"
        private const val NOTE = "note"
        private const val ID = "id"

        /** What a rung timer says in the inbox, before the agent's note. */
        private const val RANG = "Your timer has rung: "

        /** The note the agent left on the timer [event]. */
        fun noteOf(event: SessionEvent): String = event.note.removePrefix(RANG)
    }
}
