package io.telrarel.orknux.server.command

import io.telrarel.orknux.server.attachment.InstallationSettings
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import java.time.format.DateTimeFormatter
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Controller

/**
 * The GraphQL surface of command runs: the switch shown on Admin > Settings
 * and the runs started from a chat.
 *
 * Nothing runs unless the switch is on and an administrator asks, every run
 * started is recorded in the audit trail, and each run is only visible to
 * whoever started it.
 */
@Controller
class CommandRunAPI(
    private val settings: InstallationSettings,
    private val runner: CommandRunner,
    private val access: WorkspaceAccess,
    private val audit: WorkspaceAuditRecorder,
    private val tuning: Tuning,
) {
    /// The switch as it stands and who last changed it and when. An
    /// administrator only.
    @QueryMapping
    fun commandRunsEnabled(): CommandRunSwitchView {
        access.requireAdmin()
        return switchView()
    }

    /// Flip the switch and record the change in the audit trail.
    @MutationMapping
    fun setCommandRuns(@Argument enabled: Boolean): CommandRunSwitchView {
        access.requireAdmin()
        settings.setChatRunCommands(enabled, currentUser())
        audit.record(
            null,
            WorkspaceAuditCategory.SHELL,
            if (enabled) "Running commands from the chat turned on"
            else "Running commands from the chat turned off",
        )
        return switchView()
    }

    /// What a chat offers when asked: nothing at all unless the switch is on
    /// and an administrator asks, otherwise the languages this server runs and
    /// whether it can escalate.
    @QueryMapping
    fun commandRunsOffered(): CommandRunOfferView {
        access.requireSignedIn()
        // A signed-in user who is not an administrator gets the same empty offer as a switched-off
        // server, so the reply never reveals which of the two applies.
        if (!access.isAdmin() || !settings.chatRunCommands()) {
            return CommandRunOfferView(emptyList(), false)
        }
        // Shells are flattened to their tags and sorted, giving the chat one stable, alphabetical
        // list; an empty list means nothing is offered.
        val languages = runner.shells().flatMap { it.languages }.sorted()
        return CommandRunOfferView(languages, runner.canElevate())
    }

    /// Start a command. The checks run in order and each refusal says which and
    /// why: the switch may be off, the words may be blank, the language may not
    /// be one this server runs, and elevation may have been asked for where it
    /// does not exist.
    @MutationMapping
    fun runCommand(
        @Argument command: String,
        @Argument language: String,
        @Argument elevated: Boolean?,
    ): CommandRunView {
        access.requireAdmin()
        if (!settings.chatRunCommands()) throw CommandRunsOffException()
        if (command.isBlank()) throw CommandEmptyException()
        val shell = CommandShell.of(language)
        // The tag must name a known shell and that shell must be one the runner reports here; a
        // tag for a shell this host lacks is refused just like an unknown tag.
        if (shell == null || shell !in runner.shells()) {
            throw CommandLanguageUnrunnableException(language)
        }
        // A missing argument counts as not elevated, so only an explicit true asks for elevation.
        val wantsElevation = elevated == true
        if (wantsElevation && !runner.canElevate()) {
            throw CommandElevationUnavailableException()
        }
        val run = runner.start(command, language, shell, wantsElevation, currentUser())
        // The audit entry is written only after the runner has started the run, so a refused or
        // failed start leaves no record here.
        audit.record(
            null,
            WorkspaceAuditCategory.SHELL,
            CommandRunner.auditLine("Command run from the chat", run),
        )
        // A new run is reported from position 0, so the first reply carries whatever output
        // already exists.
        return view(run, 0)
    }

    /// One run's state and the output from `from`.
    @QueryMapping
    fun commandRun(@Argument id: String, @Argument from: Int?): CommandRunView {
        access.requireAdmin()
        // A missing position means the whole output from the start.
        return view(own(id), from ?: 0)
    }

    /// Stop a running process, server side, and report the run with no further
    /// output.
    @MutationMapping
    fun stopCommandRun(@Argument id: String): CommandRunView {
        access.requireAdmin()
        val run = own(id)
        // The view starts at the current output length, so the reply reports the stopped state
        // without resending output the client already polled.
        runner.stop(run)
        return view(run, run.outputLength())
    }

    /// The caller's own run, or "not found": a guessed id is no more readable
    /// than a stale one.
    private fun own(id: String): CommandRun =
        runner.find(id)?.takeIf { it.by == currentUser() }
            ?: throw CommandRunNotFoundException()

    private fun view(run: CommandRun, from: Int): CommandRunView {
        val state = run.state
        // The output and the next position come from one call, so the position the client asks
        // from next time matches exactly the text just returned.
        val (output, next) = run.outputFrom(from)
        return CommandRunView(
            id = run.id,
            state = state,
            output = output,
            next = next,
            exitCode = if (state == CommandRunState.RUNNING) null else run.exitCode,
            message = run.message,
            truncated = run.truncated,
            elevated = run.elevated,
            timeoutSeconds = tuning.get(Tunable.COMMAND_TIMEOUT_SECONDS),
        )
    }

    private fun switchView(): CommandRunSwitchView {
        val changed = settings.chatRunCommandsChanged()
        return CommandRunSwitchView(
            enabled = settings.chatRunCommands(),
            configured = settings.chatRunCommandsConfigured(),
            changedAt = changed?.lastModifiedAt?.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
            changedBy = changed?.lastModifiedBy?.takeIf(String::isNotBlank),
        )
    }

    private fun currentUser(): String =
        SecurityContextHolder.getContext().authentication?.name ?: "system"
}
