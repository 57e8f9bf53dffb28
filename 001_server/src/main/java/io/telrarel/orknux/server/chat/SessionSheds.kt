package io.telrarel.orknux.server.chat

import io.telrarel.orknux.server.agent.Agent
import io.telrarel.orknux.server.agent.LentWebSearch
import io.telrarel.orknux.server.browser.BrowserTools
import io.telrarel.orknux.server.desktop.DesktopTools
import io.telrarel.orknux.server.flag.SessionFlagTools
import io.telrarel.orknux.server.mcp.OrknuxTools
import io.telrarel.orknux.server.rating.RatingTools
import io.telrarel.orknux.server.schedule.ScheduleTools
import io.telrarel.orknux.server.shell.ShellTools
import io.telrarel.orknux.server.watcher.WatcherTools
import org.springframework.context.annotation.Lazy
import org.springframework.stereotype.Service

/**
 * Builds the agent's **session context** from the tool sheds: the tools with which it works *in the
 * chat*, and the notes and todos that it brings into the respective conversation.
 */
@Service
class SessionSheds(
    private val notes: NoteTools,
    private val scratchpads: ScratchpadTools,
    private val todos: TodoTools,
    private val dates: DateTools,
    private val timers: TimerTools,
    private val watchers: WatcherTools,
    private val schedules: ScheduleTools,
    private val links: LinkTools,
    private val ratings: RatingTools,
    private val flags: SessionFlagTools,
    private val usage: SessionUsageTools,
    private val browser: BrowserTools,
    private val desktop: DesktopTools,
    private val shell: ShellTools,
    private val temporaryAgents: TemporaryAgentTools,
    private val goals: GoalTools,
    private val webSearch: LentWebSearch,
    @param:Lazy private val orknux: OrknuxTools,
) {

    /** The tool sheds of a session in the agent's context. */
    fun of(agent: Agent, session: Long?) = sheds(
        notes.shed(session, agent.name),
        scratchpads.shed(session, agent),
        todos.shed(session),
        dates.shed(),
        links.shed(),
        timers.shed(session),
        watchers.shed(agent, session),
        schedules.shed(agent, session),
        ratings.shed(agent, session),
        flags.shed(agent, session),
        usage.shed(session),
        browser.shed(agent, session),
        desktop.shed(agent, session),
        shell.shed(agent, session),
        temporaryAgents.shed(agent, session),
        goals.shed(agent, session),
        webSearch.shed(agent, session),
        orknux.shed(agent, session),
    )

    /**
     * The notes and todos carried into a session with the agent, as they are dropped into its context.
     * `null` if there is nothing to drop.
     */
    fun standing(session: Long?): String? =
        listOfNotNull(
            notes.recalled(session).ifBlank { null },
            todos.recalled(session).ifBlank { null },
        ).joinToString("\n\n").ifBlank { null }
}
