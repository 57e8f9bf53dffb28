package io.telrarel.orknux.server.research

/**
 * Read model of a research run.
 *
 * @property status the machine status of the run.
 * @property fileUrl the download URL of the produced file, or null when there is no file.
 * @property fileName the produced file name, or null when there is no file.
 * @property previewUrl a browser-previewable rendition URL, or null.
 * @property result the textual answer/summary of the run.
 * @property includeImages whether the run was asked to gather images.
 * @property images the image manifest gathered for this run; empty unless [includeImages] ran.
 * @property earlierExecutionIds execution ids from earlier attempts this run reused or resumed.
 * @property draft the markdown body streamed while the run is in progress.
 * @property estimatedSecondsLeft the estimated seconds left, or `null` when no estimate is available.
 * @property review whether the review pass runs after the writer.
 * @property reviewerModelId the requested reviewer model id, or null.
 * @property reviewerModelName the resolved reviewer model name, when available for display.
 * @property plannerAgentId the planner agent selected for the `plan` phase, or `null`.
 * @property writerAgentId the writer agent selected for the `write` phase, or `null`.
 * @property reviewerAgentId the reviewer agent selected for the `review` phase, or `null`.
 * @property reviewRounds the review history: one entry per reviewer pass.
 * @property parentId id of the parent research this run was spawned from as a follow-up, or
 *   `null` for a top-level run.
 * @property parentQuestion question of the parent research, or `null` for a top-level run.
 * @property children the follow-up runs spawned *from* this research (its direct children).
 */
data class ResearchView(
    val id: Long,
    val workspaceId: Long,
    val question: String,
    /** The typed-mode id, or null for a free query. */
    val modeId: Long?,
    /** Denormalized mode name. */
    val modeName: String,
    /** The workflow graph id. */
    val workflowId: Long,
    /** Denormalized workflow name. */
    val workflowName: String,
    /** The model id this run was asked to use, or null. */
    val modelId: Long?,
    /** The resolved model name, when [modelId] resolves. */
    val modelName: String?,
    val language: ResearchLanguage,
    /** The requested deliverable format. */
    val outputFormat: ResearchOutputFormat,
    /** Allow-list site/domain filters. */
    val websitesInclude: List<String>,
    /** Deny-list site/domain filters. */
    val websitesExclude: List<String>,
    /** Allow-list local-doc file patterns. */
    val documentsInclude: List<String>,
    /** Deny-list local-doc file patterns. */
    val documentsExclude: List<String>,
    val useWebSearch: Boolean,
    /** Whether the run was asked to gather images. */
    val includeImages: Boolean = false,
    /** The image manifest the run gathered - empty unless [includeImages] ran. */
    val images: List<ResearchImageView> = emptyList(),
    val status: ResearchStatus,
    val executionId: Long?,
    /** The final answer of the run. */
    val result: String?,
    val progress: ResearchProgressView?,
    val sources: List<ResearchSourceView>,
    /** The produced file name, or null when there is no file. */
    val fileName: String?,
    /** The download URL for [fileName], or null when there is no file. */
    val fileUrl: String?,
    /** The artifact id linked to this research, or null. */
    val artifactId: Long? = null,
    /** The artifact identity key, or null. */
    val artifactKey: String? = null,
    /** A browser-previewable rendition URL, or null. */
    val previewUrl: String?,
    val error: String?,
    val startedBy: String,
    val startedAt: String,
    val finishedAt: String?,
    /** Execution ids from earlier attempts this run reused or resumed. */
    val earlierExecutionIds: List<Long> = emptyList(),
    /** The markdown body streamed while the run is in progress. */
    val draft: String? = null,
    /** The estimated seconds left, or null when no estimate is available. */
    val estimatedSecondsLeft: Int? = null,
    /** Whether the review pass runs after the writer. */
    val review: Boolean = false,
    /** The requested reviewer model id. */
    val reviewerModelId: Long? = null,
    /** Resolved reviewer model name, when available. */
    val reviewerModelName: String? = null,
    /** Planner agent id, when the run used one for the plan phase. */
    val plannerAgentId: Long? = null,
    /** Resolved planner agent name, when available. */
    val plannerAgentName: String? = null,
    /** Writer agent id, when the run used one for the write phase. */
    val writerAgentId: Long? = null,
    /** Resolved writer agent name, when available. */
    val writerAgentName: String? = null,
    /** Reviewer agent id, when the run used one for the review phase. */
    val reviewerAgentId: Long? = null,
    /** Resolved reviewer agent name, when available. */
    val reviewerAgentName: String? = null,
    /** The agent-selection outcome for this run, or null. */
    val agentMode: ResearchAgentMode? = null,
    /** The review rounds this run produced; empty when none. */
    val reviewRounds: List<ResearchReviewRound> = emptyList(),
    /** Follow-up questions offered for this run; empty when none. */
    val followUps: List<String> = emptyList(),
    /** The current generation of [followUps], or `null`. */
    val followUpCount: Int? = null,
    /** Id of the parent research this run was spawned from as a follow-up, or `null` for a top-level run. */
    val parentId: Long? = null,
    /** Denormalized question of [parentId]'s research, or `null`. */
    val parentQuestion: String? = null,
    /** The follow-up runs spawned *from* this research (its direct children); empty when none. */
    val children: List<ResearchChildView> = emptyList()
)
