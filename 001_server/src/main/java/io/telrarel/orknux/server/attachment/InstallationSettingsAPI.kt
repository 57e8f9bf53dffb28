package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.flag.SessionFlagToolMarks
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import io.telrarel.orknux.workflow.execution.StepRecovery
import org.springframework.beans.factory.annotation.Value
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Controller

/**
 * The GraphQL edge of the installation settings page: `installationSettings` and one setter per
 * setting. Every call needs an administrator; each change is written to the audit and answered
 * with the settings as they stand after it. A value out of its range is refused by
 * [InstallationSettings] before anything is stored.
 */
@Controller
class InstallationSettingsAPI(
    private val settings: InstallationSettings,
    private val access: WorkspaceAccess,
    private val auditRecorder: WorkspaceAuditRecorder,
    @Value("\${orknux.temporal.enabled:false}") private val onTemporal: Boolean,
    private val flagMarks: SessionFlagToolMarks,
    private val stepRecovery: StepRecovery,
) {

    /**
     * Also the answer of every setter, through changed, so a reply shows what was stored rather
     * than echoing the argument.
     */
    @QueryMapping
    fun installationSettings(): InstallationSettingsView {
        // Checked here as well as in changed, so a plain query is refused to anyone but an
        // administrator.
        access.requireAdmin()
        // The step timeout is read from StepRecovery and the flag tools' adjustability from
        // SessionFlagToolMarks; every other field comes from InstallationSettings.
        return InstallationSettingsView(
            attachmentsEnabled = settings.attachmentsEnabled(),
            maxFileSizeMb = settings.maxFileSizeMb(),
            chatMaxRounds = settings.chatMaxRounds(),
            agentSleepSeconds = settings.agentSleepSeconds(),
            agentMaxSubagents = settings.agentMaxSubagents(),
            workflowStepTimeoutSeconds = stepRecovery.stepTimeoutSeconds(),
            sessionsActiveWindowSeconds = settings.sessionsActiveWindowSeconds(),
            sessionStoreMaxKeys = settings.sessionStoreMaxKeys(),
            sessionValueMaxMb = settings.sessionValueMaxMb(),
            agentSleepTimes = settings.agentSleepTimes(),
            toolsNamedInSearch = settings.toolsNamedInSearch(),
            toolSummariesFullUpTo = settings.toolSummariesFullUpTo(),
            toolSummaryTrimPercent = settings.toolSummaryTrimPercent(),
            chatCompletionModelId = settings.chatCompletionModel(),
            chatCompletionContextTurns = settings.chatCompletionContextTurns(),
            chatCompletionMaxTokens = settings.chatCompletionMaxTokens(),
            chatCompletionTimeoutMillis = settings.chatCompletionTimeoutMillis(),
            chatReplySuggestions = settings.chatReplySuggestions(),
            chatReplySuggestionsMaxTokens = settings.chatReplySuggestionsMaxTokens(),
            chatVideoMaxMb = settings.chatVideoMaxMb(),
            concealedCallsHiddenInChats = settings.concealedCallsHiddenInChats(),
            sessionFlaggingEnabled = settings.sessionFlaggingEnabled(),
            sessionFlagToolsAdjustable = flagMarks.adjustable(),
            reviewsPerSession = settings.reviewsPerSession(),
            slackListening = settings.slackListening(),
            diagramPicturesInternal = settings.diagramPicturesInternal(),
            drawingScale = settings.drawingScale(),
            imageMaxPrompt = settings.imageMaxPrompt(),
            imageDrawsAtOnce = settings.imageDrawsAtOnce(),
            imageHarmonizeStrength = settings.imageHarmonizeStrength(),
            widgetsPerChat = settings.widgetsPerChat(),
            widgetTimerMaxSeconds = settings.widgetTimerMaxSeconds(),
            modelAnswerLimitMinutes = settings.modelAnswerLimitMinutes(),
            rateLimitBackoffSeconds = settings.rateLimitBackoffSeconds(),
            workflowCallCheckSeconds = settings.workflowCallCheckSeconds(),
            workingTimezone = settings.workingTimezone(),
            taskSweepMinutes = settings.taskSweepMinutes(),
        )
    }

    @MutationMapping
    fun setAttachmentsEnabled(@Argument enabled: Boolean): InstallationSettingsView =
        changed(if (enabled) "Attachments switched on" else "Attachments switched off") {
            // it is the name of the user making the change, or "system" when no one is signed in.
            settings.setAttachmentsEnabled(enabled, it)
        }

    /**
     * The audit text is built from the argument before the setter runs, but it is recorded only if
     * the setter accepts the value.
     */
    @MutationMapping
    fun setMaxFileSizeMb(@Argument megabytes: Int): InstallationSettingsView =
        changed("An attachment may be up to $megabytes MB") { settings.setMaxFileSizeMb(megabytes, it) }

    @MutationMapping
    fun setChatMaxRounds(@Argument rounds: Int): InstallationSettingsView =
        changed("A chat answer may take up to $rounds rounds") { settings.setChatMaxRounds(rounds, it) }

    @MutationMapping
    fun setAgentSleepSeconds(@Argument seconds: Int): InstallationSettingsView =
        changed("An agent may be told to wait up to $seconds seconds") { settings.setAgentSleepSeconds(seconds, it) }

    @MutationMapping
    fun setAgentMaxSubagents(@Argument count: Int): InstallationSettingsView =
        changed("An agent's turn may ask agents up to $count times") { settings.setAgentMaxSubagents(count, it) }

    @MutationMapping
    fun setWorkflowStepTimeoutSeconds(@Argument seconds: Int): InstallationSettingsView =
        changed("A workflow step running $seconds seconds is taken as lost") { settings.setWorkflowStepTimeoutSeconds(seconds, it) }

    @MutationMapping
    fun setSessionsActiveWindowSeconds(@Argument seconds: Int): InstallationSettingsView =
        changed("A session counts as active $seconds seconds after its last event") { settings.setSessionsActiveWindowSeconds(seconds, it) }

    @MutationMapping
    fun setSessionStoreMaxKeys(@Argument count: Int): InstallationSettingsView =
        changed("A session's store may hold up to $count keys") { settings.setSessionStoreMaxKeys(count, it) }

    @MutationMapping
    fun setSessionValueMaxMb(@Argument megabytes: Int): InstallationSettingsView =
        changed("A session may keep up to $megabytes MB under one key") { settings.setSessionValueMaxMb(megabytes, it) }

    /**
     * Zero is a valid setting with its own audit text: agents may then not be told to wait at all.
     */
    @MutationMapping
    fun setAgentSleepTimes(@Argument times: Int): InstallationSettingsView =
        changed(if (times == 0) "Agents may not be told to wait" else "An agent may be told to wait $times times in a row") {
            settings.setAgentSleepTimes(times, it)
        }

    @MutationMapping
    fun setToolsNamedInSearch(@Argument count: Int): InstallationSettingsView =
        changed("tool_find may be told to name up to $count tools") { settings.setToolsNamedInSearch(count, it) }

    @MutationMapping
    fun setToolSummariesFullUpTo(@Argument count: Int): InstallationSettingsView =
        changed("Tools' summary lines are kept in full up to $count tools") { settings.setToolSummariesFullUpTo(count, it) }

    @MutationMapping
    fun setToolSummaryTrimPercent(@Argument percent: Int): InstallationSettingsView =
        changed("A tool's summary line may be trimmed by up to $percent percent") {
            settings.setToolSummaryTrimPercent(percent, it)
        }

    /**
     * A null model id clears the completion model; the audit then says no model writes
     * completions.
     */
    @MutationMapping
    fun setChatCompletionModel(@Argument modelId: Long?): InstallationSettingsView =
        changed(modelId?.let { "Completions are written by model $it" } ?: "Completions are written by no model") {
            settings.setChatCompletionModel(modelId, it)
        }

    @MutationMapping
    fun setChatCompletionContextTurns(@Argument turns: Int): InstallationSettingsView =
        changed("A completion is shown $turns turns of the conversation") {
            settings.setChatCompletionContextTurns(turns, it)
        }

    @MutationMapping
    fun setChatCompletionMaxTokens(@Argument tokens: Int): InstallationSettingsView =
        changed("A completion may be up to $tokens tokens") { settings.setChatCompletionMaxTokens(tokens, it) }

    @MutationMapping
    fun setChatCompletionTimeoutMillis(@Argument millis: Int): InstallationSettingsView =
        changed("A completion is waited for up to $millis milliseconds") {
            settings.setChatCompletionTimeoutMillis(millis, it)
        }

    /**
     * Zero turns reply suggestions off, as the audit text says.
     */
    @MutationMapping
    fun setChatReplySuggestions(@Argument count: Int): InstallationSettingsView =
        changed(if (count == 0) "Replies are not suggested" else "Up to $count replies are suggested") {
            settings.setChatReplySuggestions(count, it)
        }

    @MutationMapping
    fun setChatReplySuggestionsMaxTokens(@Argument tokens: Int): InstallationSettingsView =
        changed("A suggested reply may be up to $tokens tokens") {
            settings.setChatReplySuggestionsMaxTokens(tokens, it)
        }

    @MutationMapping
    fun setChatVideoMaxMb(@Argument megabytes: Int): InstallationSettingsView =
        changed("A video carried into a chat may be up to $megabytes MB") { settings.setChatVideoMaxMb(megabytes, it) }

    @MutationMapping
    fun setConcealedCallsHiddenInChats(@Argument hidden: Boolean): InstallationSettingsView =
        changed(if (hidden) "Concealed calls are hidden in chats" else "Concealed calls are shown in chats") {
            settings.setConcealedCallsHiddenInChats(hidden, it)
        }

    /** Off: every agent is given the flag tools as required, and they are shown with no agent. */
    @MutationMapping
    fun setSessionFlagToolsAdjustable(@Argument adjustable: Boolean): InstallationSettingsView =
        changed(if (adjustable) "The flag tools are adjustable per agent" else "The flag tools are required of every agent") {
            // Stored by SessionFlagToolMarks, not InstallationSettings, and read back from it in
            // installationSettings.
            flagMarks.set(adjustable, it)
        }

    @MutationMapping
    fun setSessionFlaggingEnabled(@Argument enabled: Boolean): InstallationSettingsView =
        changed(if (enabled) "Session flagging switched on" else "Session flagging switched off") {
            settings.setSessionFlaggingEnabled(enabled, it)
        }

    @MutationMapping
    fun setReviewsPerSession(@Argument count: Int): InstallationSettingsView =
        changed("A session may be given up to $count reviews") { settings.setReviewsPerSession(count, it) }

    @MutationMapping
    fun setSlackListening(@Argument enabled: Boolean): InstallationSettingsView =
        changed(if (enabled) "Slack is listened to" else "Slack is not listened to") {
            settings.setSlackListening(enabled, it)
        }

    @MutationMapping
    fun setDiagramPicturesInternal(@Argument internal: Boolean): InstallationSettingsView =
        changed(
            if (internal) "Diagram pictures may come from inside the network"
            else "Diagram pictures come only from public addresses"
        ) { settings.setDiagramPicturesInternal(internal, it) }

    @MutationMapping
    fun setDrawingScale(@Argument times: Int): InstallationSettingsView =
        changed("Drawings are made at $times times their size") { settings.setDrawingScale(times, it) }

    @MutationMapping
    fun setImageMaxPrompt(@Argument characters: Int): InstallationSettingsView =
        changed("A picture's prompt may be up to $characters characters") { settings.setImageMaxPrompt(characters, it) }

    @MutationMapping
    fun setImageDrawsAtOnce(@Argument count: Int): InstallationSettingsView =
        changed("Up to $count pictures are drawn at once") { settings.setImageDrawsAtOnce(count, it) }

    /**
     * The strength is audited exactly as given; a value out of range throws before any entry is
     * written.
     */
    @MutationMapping
    fun setImageHarmonizeStrength(@Argument strength: Double): InstallationSettingsView =
        changed("Pictures are harmonized with strength $strength") { settings.setImageHarmonizeStrength(strength, it) }

    @MutationMapping
    fun setWidgetsPerChat(@Argument count: Int): InstallationSettingsView =
        changed("A chat may hold up to $count widgets") { settings.setWidgetsPerChat(count, it) }

    @MutationMapping
    fun setWidgetTimerMaxSeconds(@Argument seconds: Int): InstallationSettingsView =
        changed("A chat's timer may run up to $seconds seconds") { settings.setWidgetTimerMaxSeconds(seconds, it) }

    @MutationMapping
    fun setModelAnswerLimitMinutes(@Argument minutes: Int): InstallationSettingsView =
        changed("A model's answer is waited for up to $minutes minutes") {
            settings.setModelAnswerLimitMinutes(minutes, it)
        }

    @MutationMapping
    fun setRateLimitBackoffSeconds(@Argument seconds: Int): InstallationSettingsView =
        changed("A rate-limited model call backs off $seconds seconds") {
            settings.setRateLimitBackoffSeconds(seconds, it)
        }

    @MutationMapping
    fun setWorkflowCallCheckSeconds(@Argument seconds: Int): InstallationSettingsView =
        changed("A workflow node looks at the run it called every $seconds seconds") {
            settings.setWorkflowCallCheckSeconds(seconds, it)
        }

    /**
     * A null or blank zone is audited as the server's time zone. The zone goes to the setter as
     * given, and a name that is no zone is refused with UnknownTimeZoneException.
     */
    @MutationMapping
    fun setWorkingTimezone(@Argument zone: String?): InstallationSettingsView =
        changed(
            zone?.trim()?.takeIf { it.isNotEmpty() }?.let { "Working days are judged in $it" }
                ?: "Working days are judged in the server's time zone"
        ) { settings.setWorkingTimezone(zone, it) }

    /** Refused on Temporal, which takes up queued tasks itself. */
    @MutationMapping
    fun setTaskSweepMinutes(@Argument minutes: Int): InstallationSettingsView {
        // The admin check comes first, so a non-administrator is refused for access rather than
        // told the sweep cannot be set. In that case nothing is stored or audited.
        if (onTemporal) {
            access.requireAdmin()
            throw TaskSweepNotConfigurableException()
        }
        return changed("A task left queued $minutes minutes is taken up again") { settings.setTaskSweepMinutes(minutes, it) }
    }

    /**
     * Applies a change as the current user and audits it; a refused value throws before the audit
     * is written, so it leaves no entry.
     */
    private fun changed(entry: String, set: (String) -> Unit): InstallationSettingsView {
        // Before set runs, so nobody but an administrator changes a setting.
        access.requireAdmin()
        set(SecurityContextHolder.getContext().authentication?.name ?: "system")
        // No workspace is given, since the setting spans the installation; the entry is filed
        // under WORKSPACE.
        auditRecorder.record(null, WorkspaceAuditCategory.WORKSPACE, entry)
        // Rereads every setting, which checks for an administrator once more.
        return installationSettings()
    }
}
