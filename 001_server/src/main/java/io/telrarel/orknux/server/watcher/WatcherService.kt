package io.telrarel.orknux.server.watcher

import com.jayway.jsonpath.JsonPath
import io.telrarel.orknux.connector.model.ToolCall
import io.telrarel.orknux.server.agent.Agent
import io.telrarel.orknux.server.agent.AgentRepository
import io.telrarel.orknux.server.chat.AgentTools
import io.telrarel.orknux.server.llm.LlmSessionRecorder
import io.telrarel.orknux.server.llm.SessionEventKind
import io.telrarel.orknux.server.llm.SessionInbox
import io.telrarel.orknux.server.regex.AuthoredRegex
import io.telrarel.orknux.server.regex.RegexTooSlowException
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import java.time.OffsetDateTime
import org.slf4j.LoggerFactory
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.support.TransactionTemplate
import tools.jackson.databind.ObjectMapper

/**
 * Runs the watchers agents set: a tick calls each due watcher's tool, holds its condition against
 * the result, and either wakes the agent (the condition holds, or the watcher ran out of time or
 * could not go on) or books the next call, a little later each time by the look backoff.
 */
@Service
class WatcherService(
    private val watchers: AgentWatcherRepository,
    private val settings: WatcherSettings,
    private val agents: AgentRepository,
    private val tools: AgentTools,
    private val inbox: SessionInbox,
    private val recorder: LlmSessionRecorder,
    private val audit: WorkspaceAuditRecorder,
    private val tuning: Tuning,
    private val mapper: ObjectMapper,
    transactions: PlatformTransactionManager,
) {
    private val log = LoggerFactory.getLogger(javaClass)
    /**
     * Used for the short writes only; the tool call in check stays outside them.
     */
    private val inTransaction = TransactionTemplate(transactions)

    /** An agent sets a watcher of its own. Refusals ([WatcherRefused]) are for the agent to act on. */
    fun create(agent: Agent, sessionId: Long, asked: WatcherRequest, now: OffsetDateTime = OffsetDateTime.now()): AgentWatcher {
        // A limit of zero or less switches watchers off altogether.
        val most = settings.maxPerAgent()
        if (most <= 0) throw WatcherRefused("Watchers are switched off on this installation.")
        val tool = asked.tool.trim()
        // Only a tool the agent itself holds may be watched.
        if (!tools.handles(agent, tool)) {
            throw WatcherRefused("You hold no tool called $tool that a watcher can call; it calls one of your own tools, by its full name.")
        }
        val condition = asked.condition.trim()
        if (condition.isEmpty()) throw WatcherRefused("Say in condition what to wait for.")
        // Conditions are compiled now, so a bad one is refused to the agent rather than failing at
        // a later check.
        when (asked.kind) {
            WatcherConditionKind.JSONPATH -> runCatching { JsonPath.compile(condition) }
                .onFailure { throw WatcherRefused("$condition is not a JSONPath: ${it.message}") }
            WatcherConditionKind.REGEX -> {
                // The length is checked before the regex is compiled.
                AuthoredRegex.tooLong(condition)?.let { throw WatcherRefused(it) }
                runCatching { Regex(condition) }.onFailure { throw WatcherRefused("$condition is not a regular expression: ${it.message?.lineSequence()?.firstOrNull()}") }
            }
        }
        // A blank path means the whole result.
        val path = asked.toolResultPath.trim().ifEmpty { ROOT }
        runCatching { JsonPath.compile(path) }.onFailure { throw WatcherRefused("tool_result_path $path is not a JSONPath: ${it.message}") }
        val floor = settings.minIntervalSeconds()
        if (asked.intervalSeconds < floor) throw WatcherRefused("interval_seconds must be at least $floor on this installation.")
        val longest = settings.maxSeconds()
        // The timeout must lie in 1..maxSeconds; e.g. with a limit of 3600, both 0 and 3601 are
        // refused.
        if (asked.timeoutSeconds !in 1..longest) throw WatcherRefused("timeout_seconds must be between 1 and $longest on this installation.")
        val checkEvery = asked.agentCheckIntervalSeconds
        val leastCheck = settings.minAgentCheckSeconds()
        if (checkEvery != null && checkEvery < leastCheck) {
            throw WatcherRefused("agent_check_interval_seconds must be at least $leastCheck on this installation, or left out.")
        }
        // Blank arguments become an empty object. Anything that is not a JSON object, including
        // unparsable text, is refused.
        val arguments = asked.arguments.ifBlank { "{}" }
        if (runCatching { mapper.readTree(arguments).isObject }.getOrDefault(false).not()) {
            throw WatcherRefused("arguments must be the tool's arguments as a JSON object.")
        }
        // An agent without an id is counted by its session, as in runningFor and cancel.
        val active = agent.id?.let { watchers.countByAgentIdAndStatus(it, WatcherStatus.ACTIVE) }
            ?: watchers.countBySessionIdAndAgentIdIsNullAndStatus(sessionId, WatcherStatus.ACTIVE)
        if (active >= most) {
            throw WatcherRefused(
                "You already have $active watchers running, the most this installation allows one agent. " +
                    "Stop one with watcher_cancel first; watcher_list shows them.",
            )
        }
        // The first call waits at least the backoff's initial delay and at least the asked
        // interval; e.g. initial 10 and interval 30 give 30.
        val delay = maxOf(settings.lookBackoff().initialSeconds, asked.intervalSeconds)
        return requireNotNull(
            inTransaction.execute {
                val saved = watchers.save(
                    AgentWatcher(
                        workspaceId = agent.workspaceId,
                        sessionId = sessionId,
                        agentId = agent.id,
                        agentName = agent.name,
                        tool = tool,
                        arguments = arguments,
                        kind = asked.kind,
                        condition = condition,
                        toolResultPath = path,
                        intervalSeconds = asked.intervalSeconds,
                        timeoutSeconds = asked.timeoutSeconds,
                        note = asked.note?.trim()?.ifEmpty { null },
                        description = asked.description?.trim()?.ifEmpty { null }?.take(DESCRIPTION_LENGTH),
                        agentCheckIntervalSeconds = checkEvery,
                        delaySeconds = delay,
                        nextCheckAt = now.plusSeconds(delay.toLong()),
                        nextAgentCheckAt = checkEvery?.let { now.plusSeconds(it.toLong()) },
                        createdAt = now,
                        endsAt = now.plusSeconds(asked.timeoutSeconds.toLong()),
                    ),
                )
                // The session note and the audit entry are written in the same transaction as the
                // save.
                recorder.note(sessionId, "Watcher #${saved.id} set by ${agent.name}: $tool until ${asked.kind} $condition holds.")
                audit.recordAutomated(agent.workspaceId, WorkspaceAuditCategory.AGENT, "Watcher #${saved.id} set by agent ${agent.name}", agent.name)
                saved
            },
        )
    }

    /** What this watcher holder has running. */
    fun runningFor(agent: Agent, sessionId: Long): List<AgentWatcher> =
        agent.id?.let { watchers.findByAgentIdAndStatusOrderByCreatedAtAscIdAsc(it, WatcherStatus.ACTIVE) }
            ?: watchers.findBySessionIdAndAgentIdIsNullAndStatusOrderByCreatedAtAscIdAsc(sessionId, WatcherStatus.ACTIVE)

    /** An agent stops a watcher it set. Only its own. */
    fun cancel(agent: Agent, sessionId: Long, id: Long): AgentWatcher {
        val watcher = watchers.findByIdOrNull(id)
        // An agent with an id owns the watchers with its id. One without owns only the agentless
        // watchers of this session. A missing watcher and another owner's watcher get the same
        // refusal.
        val own = watcher != null && if (agent.id != null) watcher.agentId == agent.id else watcher.agentId == null && watcher.sessionId == sessionId
        if (!own) throw WatcherRefused("You have no watcher #$id. watcher_list lists the ones you have.")
        // A trailing period is dropped so the sentence does not end with two.
        if (watcher.status != WatcherStatus.ACTIVE) throw WatcherRefused("Watcher #$id has already ended: ${(watcher.outcome ?: watcher.status.name).removeSuffix(".")}.")
        return requireNotNull(inTransaction.execute { end(watcher, WatcherStatus.STOPPED, "Stopped by ${agent.name}.") })
    }

    /** Stops a watcher from the Watchers page and tells its session. */
    fun stop(id: Long, by: String): AgentWatcher = requireNotNull(
        inTransaction.execute {
            // Read again inside the transaction, so a watcher that ended in the meantime is
            // refused.
            val watcher = watchers.findByIdOrNull(id) ?: throw WatcherNotFoundException(id)
            if (watcher.status != WatcherStatus.ACTIVE) throw WatcherNotActiveException(id)
            end(watcher, WatcherStatus.STOPPED, "Stopped by $by.")
            // The session is told in the same transaction as the stop.
            inbox.post(watcher.sessionId, SessionEventKind.WATCHER, "Your watcher #$id (${watcher.tool}) was stopped by $by after ${watcher.checks} checks. Do not set it again unless you are asked to.")
            watcher
        },
    )

    // ----- the scheduler -----

    /** Calls the tools of the watchers that are due; how many were called. One failing is logged, the rest go on. */
    fun tick(now: OffsetDateTime = OffsetDateTime.now()): Int {
        var ran = 0
        // Only ids are loaded. Each watcher is read and handled by check on its own, so one
        // failure does not stop the rest.
        for (id in watchers.dueIds(WatcherStatus.ACTIVE, now)) {
            try {
                // Counted only when the watcher's tool was called.
                if (check(id, now)) ran++
            } catch (failed: Throwable) {
                log.warn("Watcher {} could not be checked", id, failed)
            }
        }
        return ran
    }

    private fun check(id: Long, now: OffsetDateTime): Boolean {
        val watcher = watchers.findByIdOrNull(id) ?: return false
        // Checked again on the fresh row, since a stop or another tick may have ended or moved the
        // watcher after dueIds. A null nextCheckAt counts as not due.
        if (watcher.status != WatcherStatus.ACTIVE || watcher.nextCheckAt?.isAfter(now) != false) return false
        // When the agent can no longer be found, the watcher is ended instead of calling its tool.
        val agent = watcher.agentId?.let { agents.findByIdOrNull(it) }
        if (agent == null) {
            inTransaction.execute { end(watcher, WatcherStatus.ENDED, "Ended: its agent is gone.") }
            return false
        }
        // The tool is called outside any transaction: it may take its time.
        val result = tools.run(agent, ToolCall("watcher-$id-${watcher.checks + 1}", watcher.tool, watcher.arguments), watcher.sessionId)
        val kept = tuning.get(Tunable.WATCHER_RESULT_CHARACTERS)
        // E.g. with 1000 kept, a 4000-character result is stored as its first 1000 characters plus
        // a note of the full length.
        val shown = if (result.length <= kept) result else result.take(kept) + "… (cut from ${result.length} characters)"
        // The condition is tested on the whole result, not the cut one. A thrown failure is kept
        // as a value and ends the watcher below.
        val verdict = runCatching { holds(watcher, result) }
        inTransaction.execute {
            // checks is raised first, so every message counts this call.
            watcher.checks += 1
            watcher.lastResult = shown
            watcher.lastCheckedAt = now
            val said = "Your watcher #$id (${watcher.tool}${watcher.note?.let { ": $it" }.orEmpty()})"
            val failure = verdict.exceptionOrNull()
            when {
                failure != null -> {
                    end(watcher, WatcherStatus.ENDED, "Ended: ${failure.message}")
                    inbox.post(watcher.sessionId, SessionEventKind.WATCHER, "$said ended after ${watcher.checks} checks: ${failure.message} Its last result: $shown")
                }
                verdict.getOrThrow() -> {
                    end(watcher, WatcherStatus.MET, "Its condition held after ${watcher.checks} checks.")
                    inbox.post(watcher.sessionId, SessionEventKind.WATCHER, "$said: its condition ${watcher.condition} holds now, after ${watcher.checks} checks. The result: $shown")
                }
                else -> {
                    val backoff = settings.lookBackoff()
                    // The next call is due after the current delay. If that falls past endsAt, the
                    // watcher gives up now rather than call too late.
                    val next = now.plusSeconds(watcher.delaySeconds.toLong())
                    if (next.isAfter(watcher.endsAt)) {
                        end(watcher, WatcherStatus.ENDED, "Ended: its condition did not hold within ${watcher.timeoutSeconds} seconds.")
                        inbox.post(watcher.sessionId, SessionEventKind.WATCHER, "$said gave up: its condition ${watcher.condition} did not hold within ${watcher.timeoutSeconds} seconds (${watcher.checks} checks). Its last result: $shown")
                    } else {
                        watcher.nextCheckAt = next
                        // The delay then grows by the backoff, never below the asked interval.
                        watcher.delaySeconds = maxOf(backoff.after(watcher.delaySeconds), watcher.intervalSeconds)
                        val look = watcher.nextAgentCheckAt
                        // The agent hears progress only once its own check interval has come
                        // round; null means it asked for none.
                        if (look != null && !look.isAfter(now)) {
                            // nextAgentCheckAt is set only from agentCheckIntervalSeconds, so the
                            // interval is present here.
                            watcher.nextAgentCheckAt = now.plusSeconds(requireNotNull(watcher.agentCheckIntervalSeconds).toLong())
                            inbox.post(watcher.sessionId, SessionEventKind.WATCHER, "$said is still waiting, after ${watcher.checks} checks; it calls again at $next. Its last result: $shown")
                        }
                        watchers.save(watcher)
                    }
                }
            }
        }
        // True whether the watcher was met, ended or rebooked, since its tool was called.
        return true
    }

    /** Whether the watcher's condition holds on [result]; throws, with a message for the agent, when it cannot be told. */
    internal fun holds(watcher: AgentWatcher, result: String): Boolean {
        // The root path passes the raw result. Otherwise a string found at the path is used as is,
        // and anything else is written back as JSON.
        val part = if (watcher.toolResultPath == ROOT) result else {
            // A result that is not JSON, or that lacks the path, counts as not holding yet rather
            // than as a failure.
            val found = runCatching { JsonPath.read<Any?>(result, watcher.toolResultPath) }.getOrElse { return false }
            found as? String ?: mapper.writeValueAsString(found)
        }
        return when (watcher.kind) {
            WatcherConditionKind.JSONPATH -> {
                // The same holds for the condition: a failed read means not yet.
                val found = runCatching { JsonPath.read<Any?>(part, watcher.condition) }.getOrElse { return false }
                when (found) {
                    // Anything found holds unless it is null, false or empty; e.g. 0 holds.
                    null, false -> false
                    is Collection<*> -> found.isNotEmpty()
                    is Map<*, *> -> found.isNotEmpty()
                    is String -> found.isNotEmpty()
                    else -> true
                }
            }
            WatcherConditionKind.REGEX -> {
                val most = tuning.get(Tunable.WATCHER_MATCH_CHARACTERS)
                // Over-long input and slow matches are raised as IllegalStateException carrying
                // the agent-facing message; check turns this into an ended watcher.
                if (part.length > most) throw IllegalStateException(WatcherResultTooLongException(part.length, most).message)
                try {
                    AuthoredRegex.containsMatchIn(Regex(watcher.condition), part, tuning.get(Tunable.REGEX_MATCH_SECONDS))
                } catch (slow: RegexTooSlowException) {
                    throw IllegalStateException(slow.message)
                }
            }
        }
    }

    private fun end(watcher: AgentWatcher, status: WatcherStatus, outcome: String): AgentWatcher {
        watcher.status = status
        watcher.outcome = outcome
        // With nextCheckAt cleared, dueIds no longer returns the watcher.
        watcher.nextCheckAt = null
        watcher.nextAgentCheckAt = null
        // finishedAt takes the wall clock, not the tick's now.
        watcher.finishedAt = OffsetDateTime.now()
        recorder.note(watcher.sessionId, "Watcher #${watcher.id}: $outcome")
        return watchers.save(watcher)
    }

    companion object {
        /** The whole result, as a JSONPath. */
        const val ROOT = "$"
        /**
         * Longer descriptions are cut to the column's 500 characters.
         */
        private const val DESCRIPTION_LENGTH = 500
    }
}
