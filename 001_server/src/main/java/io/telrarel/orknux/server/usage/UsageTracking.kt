package io.telrarel.orknux.server.usage

import io.telrarel.orknux.connector.connection.SlackDirectory
import io.telrarel.orknux.server.attachment.InstallationSettings
import io.telrarel.orknux.server.llm.LlmSessionRepository
import io.telrarel.orknux.server.user.AppUserRepository
import org.slf4j.LoggerFactory
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service
import java.math.BigDecimal
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.util.concurrent.ConcurrentHashMap

/**
 * Records what each call into a model costs, and who it was made for. A call that was not told who
 * it is for inherits that from the nearest session above its own that has a recorded prompter.
 */
@Service
class UsageTracking(
    private val settings: InstallationSettings,
    private val rows: PersonUsageRepository,
    private val users: AppUserRepository,
    private val slack: SlackDirectory,
    private val sessions: LlmSessionRepository,
) {

    private val log = LoggerFactory.getLogger(javaClass)

    /** The name Slack gives someone, for a short while, so that heavy use does not ask for it again and again. */
    private val names = ConcurrentHashMap<Pair<Long, String>, Pair<String?, Instant>>()

    /**
     * Write down what one call into the model cost, and who it was done for.
     * Nothing here may break the call it is written down for, so a failure to write it down is only logged.
     */
    fun record(sessionId: Long, modelId: Long, input: Long, cached: Long, output: Long, cost: BigDecimal?) {
        if (!settings.usageTracking()) return
        // A call into a session that cannot be found is not recorded at all, since there is no
        // workspace to put it under.
        val workspaceId = sessions.findByIdOrNull(sessionId)?.workspaceId ?: return
        // Someone set for the current call always wins over anyone inherited; NOBODY is the last
        // resort, so the prompter is never null.
        val prompter = Prompting.current() ?: inherited(sessionId) ?: Prompter.NOBODY
        // Name lookups happen inside this block, so a failing Slack or user lookup is logged like
        // a failed save.
        runCatching {
            rows.save(
                PersonUsage(
                    at = OffsetDateTime.now(),
                    workspaceId = workspaceId,
                    sessionId = sessionId,
                    modelId = modelId,
                    source = prompter.source,
                    connectionId = prompter.connectionId,
                    personKey = prompter.key,
                    personName = nameOf(prompter),
                    inputTokens = input,
                    cachedInputTokens = cached,
                    outputTokens = output,
                    cost = cost ?: BigDecimal.ZERO,
                    unpriced = cost == null,
                ),
            )
        }.onFailure {
            log.warn("The usage of a call into session {} could not be recorded", sessionId, it)
        }
    }

    /**
     * Write down what one call into the model cost when there is no session for it to belong to.
     */
    fun recordUnkept(workspaceId: Long, modelId: Long, input: Long, cached: Long, output: Long, cost: BigDecimal?) {
        if (!settings.usageTracking()) return
        // With no session there is nothing to inherit from, so only the current prompter or NOBODY
        // applies.
        val prompter = Prompting.current() ?: Prompter.NOBODY
        runCatching {
            rows.save(
                PersonUsage(
                    at = OffsetDateTime.now(),
                    workspaceId = workspaceId,
                    sessionId = NO_SESSION,
                    modelId = modelId,
                    source = prompter.source,
                    connectionId = prompter.connectionId,
                    personKey = prompter.key,
                    personName = nameOf(prompter),
                    inputTokens = input,
                    cachedInputTokens = cached,
                    outputTokens = output,
                    cost = cost ?: BigDecimal.ZERO,
                    unpriced = cost == null,
                ),
            )
        }.onFailure {
            log.warn("The usage of a call into no session could not be recorded", it)
        }
    }

    /**
     * Who a call into the given session is for, with a name looked up for it.
     */
    fun prompterOf(sessionId: Long): Prompter =
        named(Prompting.current() ?: inherited(sessionId) ?: Prompter.NOBODY)

    /**
     * The prompter with its name filled in: the one it carries, or else one looked up for it.
     */
    fun named(prompter: Prompter): Prompter =
        prompter.copy(name = nameOf(prompter))

    /** The person a call inherits from the sessions above its own, looking at most [MAX_DEPTH] sessions up. */
    private fun inherited(sessionId: Long): Prompter? {
        // The search starts at the parent, not the session itself: the call's own session is what
        // is being attributed.
        var id = sessions.findByIdOrNull(sessionId)?.parentSessionId
        repeat(MAX_DEPTH) {
            // A session with no parent, or one that is not found, ends the search with no one.
            val parent = id ?: return null
            // Rows with source NONE are skipped, so a parent whose calls were all unattributed
            // does not end the search; the walk goes on to its own parent. The newest attributed
            // row wins.
            rows.findFirstBySessionIdAndSourceNotOrderByAtDesc(parent, PromptSource.NONE)?.let {
                return Prompter(it.source, it.personKey, it.connectionId, it.personName)
            }
            id = sessions.findByIdOrNull(parent)?.parentSessionId
        }
        return null
    }

    /** Somebody's name: the one the prompter carries, a user's display name, or what Slack calls a member. */
    private fun nameOf(prompter: Prompter): String? =
        prompter.name ?: when (prompter.source) {
            // A blank display name counts as no name.
            PromptSource.ORKNUX -> users.findByUsername(prompter.key)?.displayName?.takeIf(String::isNotBlank)
            // A Slack prompter without a connection gets no name, since the lookup needs one.
            PromptSource.SLACK -> prompter.connectionId?.let { slackName(it, prompter.key) }
            PromptSource.NONE -> null
        }

    /**
     * What Slack calls the member, cached for [NAME_KEPT]. With [askAgain], a cached answer without a name
     * is not reused but asked for again.
     */
    fun slackName(connectionId: Long, member: String, askAgain: Boolean = false): String? {
        val now = Instant.now()
        // A cached entry is reused only while younger than NAME_KEPT. A cached null (no name) is
        // reused too, unless askAgain is set. For example, a null cached ten minutes ago is
        // returned as-is by default but asked for again with askAgain. Any entry older than an
        // hour is always asked for again.
        names[connectionId to member]
            ?.takeIf { Duration.between(it.second, now) < NAME_KEPT && (it.first != null || !askAgain) }
            ?.let { return it.first }
        // The answer is cached even when it is null, so a member Slack gives no name for is not
        // asked about on every call within the hour.
        return slack.memberName(connectionId, member).also { names[connectionId to member] = it to now }
    }

    /**
     * NO_SESSION is zero, the session id stored on rows written by recordUnkept.
     */
    companion object {
        /** The session id recorded for calls that belong to no session. */
        const val NO_SESSION = 0L

        /** How long a Slack name is cached. */
        private val NAME_KEPT: Duration = Duration.ofHours(1)

        /** How far up the sessions a call is looked, for what its session inherits; this also ends a cycle of them. */
        private const val MAX_DEPTH = 8
    }
}
