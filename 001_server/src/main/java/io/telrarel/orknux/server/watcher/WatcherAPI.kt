package io.telrarel.orknux.server.watcher

import io.telrarel.orknux.server.llm.LlmSessionRepository
import io.telrarel.orknux.server.llm.SessionVisibility
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import org.springframework.data.domain.PageRequest
import org.springframework.data.repository.findByIdOrNull
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Controller

/** Reads of the workspace's and a session's watchers, stopping one by hand, and the admin limits on watching. */
@Controller
class WatcherAPI(
    private val watchers: AgentWatcherRepository,
    private val service: WatcherService,
    private val settings: WatcherSettings,
    private val sessions: LlmSessionRepository,
    private val access: WorkspaceAccess,
    private val visibility: SessionVisibility,
    private val auditRecorder: WorkspaceAuditRecorder,
) {
    /** One page of the workspace's running watchers, or of its ended ones when [ended] is true. */
    @QueryMapping
    fun watchers(@Argument workspaceId: Long, @Argument ended: Boolean?, @Argument page: Int?, @Argument size: Int?): WatcherPageView {
        // Visibility is checked before anything of the workspace is read.
        access.requireVisible(workspaceId)
        // A negative page becomes 0, and the size is held to 1..200; e.g. a size of 500 gives 200,
        // and 0 gives 1.
        val pageable = PageRequest.of((page ?: 0).coerceAtLeast(0), (size ?: DEFAULT_PAGE).coerceIn(1, LARGEST_PAGE))
        // Ended means any status but ACTIVE, ordered by finish time; running watchers are ordered
        // by creation time.
        val found = if (ended == true) watchers.findByWorkspaceIdAndStatusNotOrderByFinishedAtDescIdDesc(workspaceId, WatcherStatus.ACTIVE, pageable)
        else watchers.findByWorkspaceIdAndStatusOrderByCreatedAtDescIdDesc(workspaceId, WatcherStatus.ACTIVE, pageable)
        // One lookup fetches each session on the page once. A watcher whose session is not found
        // gets a null title.
        val titles = sessions.findAllById(found.content.map { it.sessionId }.distinct()).associate { requireNotNull(it.id) to it.title }
        return WatcherPageView(
            content = found.content.map { WatcherView.of(it, titles[it.sessionId]) },
            page = found.number,
            size = found.size,
            totalElements = found.totalElements.toInt(),
            totalPages = found.totalPages,
        )
    }

    /** Up to 100 of a session's watchers, newest first. */
    @QueryMapping
    fun sessionWatchers(@Argument sessionId: Long): List<WatcherView> {
        // Checks read access and yields the session whose title every row shares.
        val session = visibility.requireReadable(sessionId)
        return watchers.findTop100BySessionIdOrderByCreatedAtDescIdDesc(sessionId).map { WatcherView.of(it, session.title) }
    }

    /**
     * Stops a watcher by hand. Visibility is checked first, then the stop is audited against the
     * watcher's workspace.
     */
    @MutationMapping
    fun stopWatcher(@Argument id: Long): WatcherView {
        // Read here only to learn the workspace for the visibility check; the stop reads it again
        // in its own transaction.
        val before = watchers.findByIdOrNull(id) ?: throw WatcherNotFoundException(id)
        access.requireVisible(before.workspaceId)
        val watcher = service.stop(id, currentUser())
        auditRecorder.record(watcher.workspaceId, WorkspaceAuditCategory.AGENT, "Watcher #$id of ${watcher.agentName} stopped")
        return WatcherView.of(watcher, sessions.findByIdOrNull(watcher.sessionId)?.title)
    }

    /**
     * Only admins may read the limits.
     */
    @QueryMapping
    fun watcherSettings(): WatcherSettingsView {
        access.requireAdmin()
        return view()
    }

    @MutationMapping
    fun setWatcherMaxSeconds(@Argument seconds: Int): WatcherSettingsView = changed("Longest watcher set to $seconds seconds") { settings.setMaxSeconds(seconds, it) }

    @MutationMapping
    fun setWatcherMinIntervalSeconds(@Argument seconds: Int): WatcherSettingsView = changed("Shortest watcher interval set to $seconds seconds") { settings.setMinIntervalSeconds(seconds, it) }

    @MutationMapping
    fun setWatcherMaxPerAgent(@Argument count: Int): WatcherSettingsView = changed("Watchers per agent set to $count") { settings.setMaxPerAgent(count, it) }

    @MutationMapping
    fun setWatcherMinAgentCheckSeconds(@Argument seconds: Int): WatcherSettingsView = changed("Shortest watcher agent check set to $seconds seconds") { settings.setMinAgentCheckSeconds(seconds, it) }

    /**
     * The three backoff values are always set together, as one LookBackoff.
     */
    @MutationMapping
    fun setWatcherLookBackoff(@Argument initialSeconds: Int, @Argument multiplier: Double, @Argument maxSeconds: Int): WatcherSettingsView =
        changed("Watcher look backoff set to $initialSeconds s, x$multiplier, up to $maxSeconds s") { settings.setLookBackoff(LookBackoff(initialSeconds, multiplier, maxSeconds), it) }

    /** Admin check, change, audit with no workspace: the limits are server-wide. */
    private fun changed(what: String, change: (String) -> Unit): WatcherSettingsView {
        // The admin check comes before the change, so a refused caller changes nothing.
        access.requireAdmin()
        change(currentUser())
        auditRecorder.record(null, WorkspaceAuditCategory.AGENT, what)
        return view()
    }

    private fun view(): WatcherSettingsView {
        val backoff = settings.lookBackoff()
        return WatcherSettingsView(
            maxSeconds = settings.maxSeconds(),
            maxSecondsConfigured = settings.maxSecondsConfigured(),
            minIntervalSeconds = settings.minIntervalSeconds(),
            minIntervalSecondsConfigured = settings.minIntervalSecondsConfigured(),
            maxPerAgent = settings.maxPerAgent(),
            maxPerAgentConfigured = settings.maxPerAgentConfigured(),
            minAgentCheckSeconds = settings.minAgentCheckSeconds(),
            minAgentCheckSecondsConfigured = settings.minAgentCheckSecondsConfigured(),
            lookInitialSeconds = backoff.initialSeconds,
            lookMultiplier = backoff.multiplier,
            lookMaxSeconds = backoff.maxSeconds,
        )
    }

    /**
     * Falls back to "system" when no one is authenticated.
     */
    private fun currentUser(): String = SecurityContextHolder.getContext().authentication?.name ?: "system"

    private companion object {
        const val DEFAULT_PAGE = 50
        const val LARGEST_PAGE = 200
    }
}
