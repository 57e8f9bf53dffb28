package io.telrarel.orknux.server.attachment

/**
 * The installation settings as the console's settings page shows them, each as it is in force
 * now. Other areas add their own fields to the same GraphQL type (the box settings, for one).
 */
data class InstallationSettingsView(
    val attachmentsEnabled: Boolean,
    val maxFileSizeMb: Long,
    val chatMaxRounds: Int,
    val agentSleepSeconds: Int,
    val agentMaxSubagents: Int,
    val workflowStepTimeoutSeconds: Long,
    val sessionsActiveWindowSeconds: Long,
    val sessionStoreMaxKeys: Long,
    val sessionValueMaxMb: Long,
    val agentSleepTimes: Int,
    val toolsNamedInSearch: Int,
    val toolSummariesFullUpTo: Int,
    val toolSummaryTrimPercent: Int,
    val chatCompletionModelId: Long?,
    val chatCompletionContextTurns: Int,
    val chatCompletionMaxTokens: Int,
    val chatCompletionTimeoutMillis: Long,
    val chatReplySuggestions: Int,
    val chatReplySuggestionsMaxTokens: Int,
    val chatVideoMaxMb: Int,
    val concealedCallsHiddenInChats: Boolean,
    val sessionFlaggingEnabled: Boolean,
    /** Whether each agent's flag tools may be hidden or left optional ([io.telrarel.orknux.server.flag.SessionFlagToolMarks]). */
    val sessionFlagToolsAdjustable: Boolean,
    val reviewsPerSession: Int,
    val slackListening: Boolean,
    val diagramPicturesInternal: Boolean,
    val drawingScale: Double,
    val imageMaxPrompt: Int,
    val imageDrawsAtOnce: Int,
    val imageHarmonizeStrength: Double,
    val widgetsPerChat: Int,
    val widgetTimerMaxSeconds: Int,
    val modelAnswerLimitMinutes: Long,
    val rateLimitBackoffSeconds: Long,
    val workflowCallCheckSeconds: Long,
    val workingTimezone: String,
    /** How long a task may be left queued before the installation's own engine takes it up again. */
    val taskSweepMinutes: Int,
)
