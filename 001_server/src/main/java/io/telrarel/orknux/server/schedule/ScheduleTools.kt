/*
 * Puts three agent tools before a chat model: one to set a recurring schedule, one to list
 * schedules and one to cancel one. shed builds a Shed bound to one agent and one session. The Shed
 * describes the tools through specs, claims calls by name through handles, and dispatches them
 * through run. Each call's JSON arguments are parsed once, read through present, whole and text,
 * and handed to ScheduleService. Results and refusals both come back as JSON strings. specs and
 * handles read maxPerAgent on every call, so a limit of zero or below hides and disowns the tools
 * without building a new shed.
 */
package io.telrarel.orknux.server.schedule

import io.telrarel.orknux.connector.model.ToolCall
import io.telrarel.orknux.connector.model.ToolParameterSpec
import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.agent.Agent
import io.telrarel.orknux.server.attachment.InstallationSettings
import io.telrarel.orknux.server.chat.ToolShed
import org.springframework.stereotype.Service
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper
import java.time.Duration
import java.time.OffsetDateTime

/** The agent tools that set recurring schedules on themselves (and let the agent see them). */
@Service
class ScheduleTools(
    private val service: ScheduleService,
    private val settings: ScheduleSettings,
    private val installation: InstallationSettings,
    private val mapper: ObjectMapper,
) {
    /** One turn's schedule tools, bound to the agent they schedule and the session they serve. */
    private inner class Shed(
        private val agent: Agent,
        private val session: Long,
    ) : ToolShed {
        /**
         * The limits are read fresh on each call and written into the description text, so the
         * model sees the values in force at the time of the call.
         */
        override fun specs(): List<ToolSpec> {
            // Disabled (no schedules allowed per agent), the tools are not put before the model at all.
            val most = settings.maxPerAgent()
            // With maxPerAgent at 0 or below the model is offered no schedule tools, and handles
            // below refuses them too.
            if (most <= 0) return emptyList()
            val floor = settings.minIntervalSeconds()
            return listOf(
                ToolSpec(
                    SET,
                    "Sets a schedule: a reminder for yourself that comes back on its own, every " +
                        "every_seconds seconds or on a cron, until you stop it with schedule_cancel or " +
                        "it ends by itself at a time (until) or after a number of runs (times). " +
                        "Returns at once, so you carry on. Each time it comes up you are told, with your " +
                        "note: between two steps if you are working, or by being started again if you " +
                        "have finished. Use it for something to do again and again - a report every " +
                        "morning, a check on a queue every hour. For something to do once, at a time, use " +
                        "timer_set instead; to be told when something one of your tools can see changes, " +
                        "set a watcher with watcher_set, which checks for you. Runs missed while the " +
                        "server was down are not made up: one late run, then the next on time. It comes " +
                        "up at most every $floor seconds, and you may have $most running at once. " +
                        "Answers the schedule's id and when it first comes up.",
                    parameters = listOf(
                        ToolParameterSpec(
                            NOTE,
                            "What to remind yourself of each time, in your own words.",
                            required = true,
                        ),
                        ToolParameterSpec(
                            EVERY,
                            "Seconds between two runs, at least $floor; the first is this long from now. " +
                                "Give this or cron, not both.",
                            schema = mapOf("type" to "integer"),
                        ),
                        ToolParameterSpec(
                            CRON,
                            "Five fields - minute hour day-of-month month day-of-week - e.g. " +
                                "\"0 9 * * 1-5\" for nine on weekdays. It may come up no more often than " +
                                "every $floor seconds. Give this or every_seconds, not both.",
                        ),
                        ToolParameterSpec(
                            TIMEZONE,
                            "The zone the cron is read in, e.g. Europe/Warsaw. Left out, this " +
                                "installation's working timezone, ${installation.workingTimezone()}.",
                        ),
                        ToolParameterSpec(
                            UNTIL,
                            "An ISO 8601 time after which it ends by itself, e.g. " +
                                "2026-12-31T18:00:00+01:00. Left out, it runs until stopped.",
                        ),
                        ToolParameterSpec(
                            TIMES,
                            "The most times it comes up before it ends by itself. Left out, no limit.",
                            schema = mapOf("type" to "integer"),
                        ),
                    ),
                    summary = "a reminder that repeats, every so many seconds or on a cron",
                ),
                ToolSpec(
                    LIST,
                    "Lists your running schedules - from every conversation, only yours: each one's " +
                        "id, note, how it comes round, how many times it has run, its limits and when " +
                        "it next comes up. Look here before setting another, so you do not schedule " +
                        "the same thing twice.",
                    parameters = emptyList(),
                    summary = "list your running schedules",
                    readOnly = true,
                ),
                ToolSpec(
                    CANCEL,
                    "Stops one of your schedules, by the id schedule_set or schedule_list gave; it " +
                        "does not come up again. Use it when what it reminds you of is no longer " +
                        "wanted - the person said stop, or the work it was for is done.",
                    parameters = listOf(
                        ToolParameterSpec(ID, "The schedule's id.", required = true, schema = mapOf("type" to "integer")),
                    ),
                    summary = "stop one of your schedules",
                ),
            )
        }

        /**
         * Checks the same limit as specs, so a call naming one of these tools while scheduling is
         * disabled is not claimed by this shed.
         */
        override fun handles(name: String): Boolean = name in NAMES && settings.maxPerAgent() > 0

        override fun run(call: ToolCall): String {
            // Malformed or absent JSON becomes null instead of throwing. Every read below uses
            // safe calls, so null arguments end in a refusal or a default. For example, a cancel
            // with null arguments gets whole(null), which is null, and so is refused.
            val asked = runCatching { mapper.readTree(call.arguments) }.getOrNull()
            // Only ScheduleRefused is turned into an error answer here; any other exception leaves
            // run.
            return try {
                when (call.name) {
                    SET -> set(asked)
                    CANCEL -> {
                        // whole accepts both 7 and "7"; a missing id, 7.5 or "abc" all end in this
                        // refusal.
                        val id = whole(asked?.path(ID)) ?: throw ScheduleRefused(
                            "id must be the number schedule_set or schedule_list answered.",
                        )
                        val stopped = service.cancel(agent, session, id)
                        answer(
                            linkedMapOf(
                                "stopped" to true,
                                "id" to stopped.id,
                                "note" to "It will not come up again.",
                            ),
                        )
                    }

                    // The list comes from runningFor for this agent and session, and each entry is
                    // shaped by described.
                    LIST -> answer(linkedMapOf("schedules" to service.runningFor(agent, session).map(::described)))

                    else -> refusal("There is no tool called ${call.name}")
                }
            } catch (refused: ScheduleRefused) {
                // Falls back to a fixed text when the refusal carries no message.
                refusal(refused.message ?: "That schedule could not be set.")
            }
        }

        private fun set(asked: JsonNode?): String {
            // An absent, null or blank every_seconds means none was given. A given value must be a
            // whole number above zero: "30" gives 30, while 0, -5 or 1.5 are refused.
            val every =
                present(asked?.path(EVERY))?.let { node ->
                    whole(node)?.takeIf { it > 0 }
                        ?: throw ScheduleRefused("every_seconds must be a whole number of seconds greater than zero.")
                }
            // The upper bound keeps toInt from wrapping. For example, 3000000000 fails the range
            // check and is refused rather than becoming a negative count.
            val times =
                present(asked?.path(TIMES))?.let { node ->
                    whole(node)?.takeIf { it in 1..Int.MAX_VALUE }?.toInt()
                        ?: throw ScheduleRefused("times must be a whole number, at least 1.")
                }
            // now is taken once and used both for create and for the countdown below, so the two
            // agree on the same instant.
            val now = OffsetDateTime.now()
            val schedule =
                service.create(
                    agent,
                    session,
                    ScheduleRequest(
                        note = asked?.path(NOTE)?.let(::text) ?: "",
                        everySeconds = every,
                        cron = present(asked?.path(CRON))?.let(::text),
                        timezone = present(asked?.path(TIMEZONE))?.let(::text),
                        until = present(asked?.path(UNTIL))?.let(::text),
                        times = times,
                    ),
                    now,
                )
            // Relies on create returning a schedule with a next run. A null here throws
            // IllegalArgumentException, which the catch in run does not turn into a refusal.
            val next = requireNotNull(schedule.nextRunAt)
            // The gap is truncated to whole seconds and kept at 0 or above. A run due 90.6 s later
            // reads as 90, and one already due reads as 0.
            val firstComesIn = Duration.between(now, next).seconds.coerceAtLeast(0)
            return answer(
                linkedMapOf(
                    "set" to true,
                    "id" to schedule.id,
                    "nextRunAt" to next.toString(),
                    "nextRunInSeconds" to firstComesIn,
                    "note" to "Carry on; you will be told each time it comes up. schedule_cancel ${schedule.id} stops it.",
                ),
            )
        }

        /** One of this agent's schedules, as the answer names it. */
        private fun described(schedule: AgentSchedule): Map<String, Any?> =
            linkedMapOf(
                "id" to schedule.id,
                "note" to schedule.note,
                "everySeconds" to schedule.everySeconds,
                "cron" to schedule.cron,
                "timezone" to schedule.timezone,
                "runs" to schedule.runs,
                "times" to schedule.maxRuns,
                "until" to schedule.untilAt?.toString(),
                "nextRunAt" to schedule.nextRunAt?.toString(),
                "lastRunAt" to schedule.lastRunAt?.toString(),
                "createdAt" to schedule.createdAt.toString(),
                "thisConversation" to (schedule.sessionId == session),
            )
    }

    /** A shed for one agent over one session, or nothing when there is no session. */
    fun shed(
        agent: Agent,
        session: Long?,
    ): ToolShed? = session?.let { Shed(agent, it) }

    /**
     * The tool names and argument keys used by the specs, dispatch and parsing. NAMES is the set
     * that handles checks.
     */
    companion object {
        const val SET = "schedule_set"
        const val LIST = "schedule_list"
        const val CANCEL = "schedule_cancel"
        val NAMES = setOf(SET, LIST, CANCEL)

        const val NOTE = "note"
        const val EVERY = "every_seconds"
        const val CRON = "cron"
        const val TIMEZONE = "timezone"
        const val UNTIL = "until"
        const val TIMES = "times"
        const val ID = "id"
    }

    /** The argument as text: a string as it is, another plain value as its text, anything else nothing. */
    private fun text(node: JsonNode): String? =
        when {
            // A missing field or a JSON null reads as no text.
            node.isMissingNode || node.isNull -> null
            node.isTextual -> node.stringValue()
            // Numbers and booleans come back as their text, for example 30 as "30". Objects and
            // arrays fall through to null.
            node.isValueNode -> node.asString()
            else -> null
        }

    /** The argument when the model gave it - a missing field, an explicit null and a blank string all
     * read as not asked. */
    private fun present(node: JsonNode?): JsonNode? =
        node?.takeUnless { it.isMissingNode || it.isNull || (it.isTextual && it.stringValue().isBlank()) }

    /** The whole number in a numeric argument - an integral number, or text that reads as one. */
    private fun whole(node: JsonNode?): Long? =
        when {
            // present returns null for an absent argument, and that null reaches here as no
            // number.
            node == null -> null
            // Only integral JSON numbers are read; 1.5 is neither integral nor text, so it yields
            // null.
            node.isIntegralNumber -> node.asLong()
            // Surrounding spaces are trimmed, so " 60 " reads as 60. Text such as "1e3" or "60s"
            // yields null.
            node.isTextual -> node.stringValue().trim().toLongOrNull()
            else -> null
        }

    /**
     * Callers pass linkedMapOf, so the JSON fields appear in the order they were put in.
     */
    private fun answer(said: Map<String, Any?>): String = mapper.writeValueAsString(said)

    /**
     * Every refusal has the same shape, a single "error" field holding the message.
     */
    private fun refusal(said: String): String = mapper.writeValueAsString(mapOf("error" to said))
}
