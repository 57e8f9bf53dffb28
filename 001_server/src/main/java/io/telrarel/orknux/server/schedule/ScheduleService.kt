/*
 * Creates, lists, cancels and fires agent reminders that repeat either every N seconds or on a
 * five-field cron. create checks the request against the installation settings and the holder's
 * count of active schedules, then saves it with its first due time. tick asks the repository for
 * due ids and hands each to run, which rechecks the row in its own transaction, works out the next
 * due time or ends the schedule, and posts the note to the session inbox. The companion's cron,
 * interval and time-parsing helpers are shared by creation and firing, so both compute due times
 * the same way.
 */
package io.telrarel.orknux.server.schedule

import io.telrarel.orknux.server.agent.Agent
import io.telrarel.orknux.server.attachment.InstallationSettings
import io.telrarel.orknux.server.llm.LlmSessionRecorder
import io.telrarel.orknux.server.llm.SessionEventKind
import io.telrarel.orknux.server.llm.SessionInbox
import io.telrarel.orknux.server.trigger.sixField
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import org.slf4j.LoggerFactory
import org.springframework.data.repository.findByIdOrNull
import org.springframework.scheduling.support.CronExpression
import org.springframework.stereotype.Service
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.support.TransactionTemplate

/**
 * Runs the schedules agents set. A tick finds the ones that have come due and
 * posts them to their sessions; runs that were missed are not made up.
 */
@Service
class ScheduleService(
    private val schedules: AgentScheduleRepository,
    private val settings: ScheduleSettings,
    private val installation: InstallationSettings,
    private val inbox: SessionInbox,
    private val recorder: LlmSessionRecorder,
    private val audit: WorkspaceAuditRecorder,
    transactions: PlatformTransactionManager,
) {
    private val log = LoggerFactory.getLogger(javaClass)
    /**
     * Each write path uses this template, so the saved row, the session note, the audit entry and
     * any inbox post commit or roll back together.
     */
    private val inTransaction = TransactionTemplate(transactions)

    /** When this server came up: a run due before it was missed while the server was not running. */
    private val upSince = OffsetDateTime.now()

    /** An agent sets a schedule of its own. Refusals are for the agent to act on. */
    fun create(agent: Agent, sessionId: Long, asked: ScheduleRequest, now: OffsetDateTime = OffsetDateTime.now()): AgentSchedule {
        // The same setting is both the on/off switch and the cap checked against the active count
        // further down.
        val most = settings.maxPerAgent()
        if (most <= 0) throw ScheduleRefused("Schedules are switched off on this installation.")

        // A note of only whitespace trims to empty and is refused.
        val note = asked.note.trim()
        if (note.isEmpty()) {
            throw ScheduleRefused("Say in note what to remind yourself of; you will read it on every run.")
        }

        val recurring = asked.everySeconds != null
        // Both given or neither given are refused: with every_seconds=60 and no cron, recurring is
        // true and the cron test is false, so it passes.
        if (recurring == (asked.cron != null)) {
            throw ScheduleRefused(
                "Give exactly one of every_seconds (a number of seconds) and cron (five fields: " +
                    "minute hour day-of-month month day-of-week).",
            )
        }

        val shortest = settings.minIntervalSeconds()
        var cron: String? = null
        // The minimum is checked before the Int range, and toInt runs only after both checks, so a
        // huge value cannot wrap to a small or negative interval.
        val everySeconds = asked.everySeconds?.let { seconds ->
            if (seconds < shortest) {
                throw ScheduleRefused("every_seconds must be at least $shortest on this installation.")
            }
            if (seconds > Int.MAX_VALUE) {
                throw ScheduleRefused("every_seconds is longer than any schedule can be.")
            }
            seconds.toInt()
        }
        // An absent or blank name falls back to the installation zone, and an unknown name is
        // refused. The zone is also used to read until, even for interval schedules.
        val zone = asked.timezone?.trim()?.takeIf { it.isNotEmpty() }?.let { name ->
            runCatching { ZoneId.of(name) }.getOrNull()
                ?: throw ScheduleRefused(
                    "$name is not a timezone. Name one such as Europe/Warsaw or UTC, or leave it out.",
                )
        } ?: installation.workingZone()

        if (asked.cron != null) {
            // Runs of whitespace collapse to one space, so "0  9 * * 1-5" is stored and reported
            // as "0 9 * * 1-5".
            val expression = asked.cron.trim().replace(Regex("\\s+"), " ")
            val parsed = expressionOf(expression)
                ?: throw ScheduleRefused(
                    "$expression is not a five-field cron. Write minute hour day-of-month month " +
                        "day-of-week, e.g. 0 9 * * 1-5 for nine on weekdays.",
                )
            // A null gap means the expression has no next time after now in this zone.
            val gap = shortestGap(parsed, zone, now)
                ?: throw ScheduleRefused("$expression never comes up, so there is nothing to schedule.")
            if (gap < shortest) {
                throw ScheduleRefused(
                    "$expression comes up as often as every ${gap}s; a schedule may come up at most " +
                        "every ${shortest}s on this installation.",
                )
            }
            cron = expression
        }

        val times = asked.times
        // Null means no limit; zero or negative is refused.
        if (times != null && times < 1) {
            throw ScheduleRefused("times must be at least 1, or left out for no limit.")
        }
        // An interval's first run is a full interval after now (now 10:00, every 3600 gives
        // 11:00); a cron's first run is its next match strictly after now.
        val firstAt = if (everySeconds != null) {
            now.plusSeconds(everySeconds.toLong())
        } else {
            nextCron(requireNotNull(cron), zone, now)
                ?: throw ScheduleRefused("$cron never comes up, so there is nothing to schedule.")
        }
        val until = asked.until?.trim()?.takeIf { it.isNotEmpty() }?.let { written ->
            instantOf(written, zone)
                ?: throw ScheduleRefused(
                    "until must be an ISO 8601 time such as 2026-12-31T18:00:00+01:00; $written is not one.",
                )
        }
        // The test is strict, so an until equal to the first run is allowed and gives a single
        // run.
        if (until != null && until.isBefore(firstAt)) {
            throw ScheduleRefused(
                "until is before the first run at $firstAt, so it would never come up. For a " +
                    "single reminder use timer_set.",
            )
        }

        // Agents with an id are counted across all their schedules; agents without one are counted
        // within this session among schedules that have no agent id, the same rule ownedBy
        // applies.
        val active = agent.id
            ?.let { schedules.countByAgentIdAndStatus(it, ScheduleStatus.ACTIVE) }
            ?: schedules.countBySessionIdAndAgentIdIsNullAndStatus(sessionId, ScheduleStatus.ACTIVE)
        // With a cap of 5 and 5 active, the request is refused; the count is read before the
        // transaction starts.
        if (active >= most) {
            throw ScheduleRefused(
                "You already have $active schedules running, the most this installation allows one " +
                    "agent. Stop one you no longer need with schedule_cancel first; schedule_list shows them.",
            )
        }

        // execute returns a nullable result, so requireNotNull turns it into the saved schedule.
        val schedule = requireNotNull(
            inTransaction.execute {
                val saved = schedules.save(
                    AgentSchedule(
                        workspaceId = agent.workspaceId,
                        sessionId = sessionId,
                        agentId = agent.id,
                        agentName = agent.name,
                        note = note,
                        everySeconds = everySeconds,
                        cron = cron,
                        timezone = if (cron != null) zone.id else null,
                        maxRuns = times,
                        untilAt = until,
                        createdAt = now,
                        nextRunAt = firstAt,
                    ),
                )
                recorder.note(sessionId, "Schedule #${saved.id} set by ${agent.name}: ${describe(saved)}, first at $firstAt.")
                audit.recordAutomated(
                    agent.workspaceId, WorkspaceAuditCategory.AGENT,
                    "Schedule #${saved.id} set by agent ${agent.name}", agent.name,
                )
                saved
            },
        )
        return schedule
    }

    /** What this schedule holder has running. */
    fun runningFor(agent: Agent, sessionId: Long): List<AgentSchedule> =
        agent.id?.let { schedules.findByAgentIdAndStatusOrderByCreatedAtAscIdAsc(it, ScheduleStatus.ACTIVE) }
            ?: schedules.findBySessionIdAndAgentIdIsNullAndStatusOrderByCreatedAtAscIdAsc(sessionId, ScheduleStatus.ACTIVE)

    /** An agent stops a schedule it set. Only its own. */
    fun cancel(agent: Agent, sessionId: Long, id: Long): AgentSchedule {
        val schedule = schedules.findByIdOrNull(id)
        // A missing id and another holder's id get the same refusal.
        if (schedule == null || !ownedBy(schedule, agent, sessionId)) {
            throw ScheduleRefused("You have no schedule #$id. schedule_list lists the ones you have.")
        }
        if (schedule.status != ScheduleStatus.ACTIVE) {
            // The stored outcome is shown without its trailing full stop, or the status name is
            // shown when there is no outcome.
            throw ScheduleRefused("Schedule #$id has already ended: ${(schedule.outcome ?: schedule.status.name).removeSuffix(".")}.")
        }
        return requireNotNull(
            inTransaction.execute {
                // Unlike stop, this only notes the session record and posts nothing to the inbox,
                // because the agent asked for it.
                end(schedule, ScheduleStatus.STOPPED, "Stopped by ${agent.name}.")
                recorder.note(schedule.sessionId, "Schedule #$id stopped by ${agent.name}.")
                schedule
            },
        )
    }

    /** Stops a schedule from the Schedules page and tells its session. */
    fun stop(id: Long, by: String): AgentSchedule = requireNotNull(
        inTransaction.execute {
            // These lookups throw their own exception types instead of ScheduleRefused, and
            // because they run inside the transaction nothing is written when one fails.
            val schedule = schedules.findByIdOrNull(id) ?: throw ScheduleNotFoundException(id)
            if (schedule.status != ScheduleStatus.ACTIVE) throw ScheduleNotActiveException(id)
            end(schedule, ScheduleStatus.STOPPED, "Stopped by $by.")
            recorder.note(schedule.sessionId, "Schedule #$id stopped by $by from the Schedules page.")
            inbox.post(
                schedule.sessionId,
                SessionEventKind.SCHEDULE,
                "Your schedule #$id (${describe(schedule)}: ${schedule.note}) was stopped by $by after " +
                    "${schedule.runs} runs. It will not come up again; do not set it again unless you are asked to.",
            )
            schedule
        },
    )

    // ----- the scheduler -----

    /**
     * Runs what has come due and reports how many fired. A schedule that fails
     * to run is logged and the others still run.
     */
    fun tick(now: OffsetDateTime = OffsetDateTime.now()): Int {
        var ran = 0
        // The due ids are read once; run reloads each one, so a schedule stopped after this read
        // is skipped.
        for (id in schedules.dueIds(ScheduleStatus.ACTIVE, now)) {
            try {
                if (run(id, now)) ran++
            } catch (failed: Throwable) {
                log.warn("Schedule {} could not run", id, failed)
            }
        }
        return ran
    }

    private fun run(id: Long, now: OffsetDateTime): Boolean {
        val posted = inTransaction.execute {
            // The status and due time are checked again because the row may have changed since
            // dueIds was read.
            val schedule = schedules.findByIdOrNull(id) ?: return@execute false
            val due = schedule.nextRunAt
            if (schedule.status != ScheduleStatus.ACTIVE || due == null || due.isAfter(now)) {
                return@execute false
            }
            // The count goes up before the ending check, so the limit compares runs that include
            // this one.
            schedule.runs += 1
            schedule.lastRunAt = now

            // If the run after the due one has already passed too, and the run was due before
            // this server came up, the server was down and runs were missed; the message says so.
            val officialStart = nextAfter(schedule, due)
            // Example: every 3600, due 08:00, now 10:30, server up since 10:00. The run after the
            // due one is 09:00, which is not after now, and 08:00 is before the start time, so
            // missed is true.
            val missed = officialStart != null && !officialStart.isAfter(now) && due.isBefore(upSince)
            // Same example: 9000s since the 08:00 base divided by 3600 gives 2, so next is 08:00
            // plus 3 hours, 11:00; the 09:00 and 10:00 runs are skipped.
            val next = nextAfter(schedule, now)
            val limit = schedule.maxRuns
            val untilAt = schedule.untilAt
            // The run limit is checked first, then a missing next time, then until; only the first
            // reason that applies is stored as the outcome.
            val ending = when {
                limit != null && schedule.runs >= limit ->
                    "Ended after ${schedule.runs} runs, as many as it was set to make."
                next == null -> "Ended: it does not come up again."
                // A next time equal to until still runs; only a time after it ends the schedule.
                untilAt != null && next.isAfter(untilAt) -> "Ended at its end time, $untilAt."
                else -> null
            }

            val run = if (limit != null) "run ${schedule.runs} of $limit" else "run ${schedule.runs}"
            val body = buildString {
                append("Your schedule #$id has come up ($run, ${describe(schedule)}): ${schedule.note}")
                if (missed) {
                    append(" It was due at $due and is late, because the server was not running; ")
                    append("the runs missed in between are not made up.")
                }
                if (ending == null) {
                    append(" It comes up again at $next; schedule_cancel $id stops it.")
                } else {
                    append(" That was its last run; the schedule has ended.")
                }
            }
            // When ending is null, next is non-null, because a null next always ends the schedule.
            if (ending == null) {
                schedule.nextRunAt = next
                schedules.save(schedule)
            } else {
                end(schedule, ScheduleStatus.ENDED, ending)
            }
            // The post is inside the transaction, so if it throws, the count and due time changes
            // roll back with it.
            inbox.post(schedule.sessionId, SessionEventKind.SCHEDULE, body)
            true
        }
        // A null result from execute counts as not fired.
        return posted == true
    }

    /**
     * The schedule is left with no due time, and finishedAt comes from the clock rather than the
     * tick's now.
     */
    private fun end(schedule: AgentSchedule, status: ScheduleStatus, outcome: String) {
        schedule.status = status
        schedule.outcome = outcome
        schedule.nextRunAt = null
        schedule.finishedAt = OffsetDateTime.now()
        schedules.save(schedule)
    }

    private fun ownedBy(schedule: AgentSchedule, agent: Agent, sessionId: Long): Boolean =
        if (agent.id != null) schedule.agentId == agent.id
        else schedule.agentId == null && schedule.sessionId == sessionId

    companion object {
        /** How many runs ahead the shortest gap of a cron is measured over. */
        private const val LOOKED_AHEAD = 1000

        /** Five fields, or nothing. */
        fun expressionOf(cron: String): CronExpression? {
            // The field count is checked before parsing; Spring's CronExpression takes six fields,
            // so the text goes through sixField, and any parse failure becomes null.
            if (cron.trim().split(Regex("\\s+")).size != 5) return null
            return runCatching { CronExpression.parse(sixField(cron)) }.getOrNull()
        }

        fun nextCron(cron: String, zone: ZoneId, after: OffsetDateTime): OffsetDateTime? {
            val expression = expressionOf(cron) ?: return null
            // The moment is moved into the zone, so the fields match local wall-clock time, and
            // the result is strictly after it.
            return expression.next(after.atZoneSameInstant(zone))?.toOffsetDateTime()
        }

        /** The smallest gap a cron produces, measured over a thousand runs. */
        fun shortestGap(expression: CronExpression, zone: ZoneId, from: OffsetDateTime): Long? {
            // repeat is inline, so the return inside it leaves shortestGap. An expression with
            // only one future time gives Long.MAX_VALUE. For "0 9 * * 1-5" the weekday gaps of
            // 86400s are smaller than the weekend gap, so the shortest is 86400.
            var at = expression.next(from.atZoneSameInstant(zone)) ?: return null
            var shortest: Long? = null
            repeat(LOOKED_AHEAD) {
                val next = expression.next(at) ?: return shortest ?: Long.MAX_VALUE
                val gap = Duration.between(at, next).seconds
                shortest = minOf(shortest ?: gap, gap)
                at = next
            }
            return shortest ?: Long.MAX_VALUE
        }

        /**
         * The run that follows [after]. A fixed interval counts from when it last
         * came due and not from now, so one that falls late because the server was
         * asleep keeps its cadence instead of drifting.
         */
        fun nextAfter(schedule: AgentSchedule, after: OffsetDateTime): OffsetDateTime? {
            val every = schedule.everySeconds
            if (every != null) {
                // The base prefers the pending due time, so a late run keeps its original cadence.
                val base = schedule.nextRunAt ?: schedule.lastRunAt ?: schedule.createdAt
                // A base still in the future is returned as it is, such as a first run that has
                // not yet come due.
                if (base.isAfter(after)) return base
                // Integer division counts the whole intervals that have passed since the base; the
                // next run is one interval beyond them.
                val missed = Duration.between(base, after).seconds / every
                return base.plusSeconds((missed + 1) * every)
            }
            // A missing or unreadable stored zone falls back to UTC.
            val zone = schedule.timezone?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: ZoneId.of("UTC")
            return schedule.cron?.let { nextCron(it, zone, after) }
        }

        /** An instant, a local date-time, or a bare date. */
        fun instantOf(written: String, zone: ZoneId): OffsetDateTime? {
            // An explicit offset wins; otherwise a local date-time, or a bare date at the start of
            // that day, is read in the given zone.
            return runCatching { OffsetDateTime.parse(written) }.getOrNull()
                ?: runCatching { LocalDateTime.parse(written).atZone(zone).toOffsetDateTime() }.getOrNull()
                ?: runCatching { LocalDate.parse(written).atStartOfDay(zone).toOffsetDateTime() }.getOrNull()
        }

        /**
         * Interval schedules read as "every 60s"; cron ones show the expression and its stored
         * zone.
         */
        fun describe(schedule: AgentSchedule): String =
            schedule.everySeconds?.let { "every ${it}s" }
                ?: "on ${schedule.cron} (${schedule.timezone})"
    }
}
