package io.telrarel.orknux.server.workspace

/**
 * Leaving roleIds or adminRoleIds out gives null, which is not the same as an empty list.
 */
data class UpdateWorkspaceInput(
  val name: String,
  val description: String? = null,
  val roleIds: List<Long>? = null,
  val adminRoleIds: List<Long>? = null,
  /** The model that hears the workspace's voice conversations; null leaves it as it is. */
  val transcriptionModelId: Long? = null,
  /** The model that reads their answers aloud; null leaves it as it is. */
  val speechModelId: Long? = null,
  /** What starts a command in its chats; null leaves it, blank takes the installation's marker. */
  val commandMarker: String? = null,
  /** The voice turn-taking, all of it at once (a null field is the default); null leaves it. */
  val voiceTurnTaking: VoiceTurnTakingInput? = null,
  /** Rounds of review its research takes; null leaves it as it is. */
  val researchReviewRounds: Int? = null,
  /** Follow-up questions a finished research suggests; null leaves it as it is. */
  val researchFollowUps: Int? = null,
  /** The chat model quick chat is pinned to; null leaves it as it is. */
  val quickChatModelId: Long? = null,
  /** Whether quick chat may change what it is asked about; null leaves it as it is. */
  val quickChatMayWrite: Boolean? = null,
  /** Above how many tokens its chats are compacted; null leaves it as it is. */
  val compactionThresholdTokens: Int? = null,
  /** How long a compaction's summary may be, in tokens, below the threshold; null leaves it as it is. */
  val compactionSummaryTokens: Int? = null,
  /** How long its scripts may run, in seconds, where a function sets no limit; null leaves it as it is. */
  val scriptTimeoutSeconds: Int? = null,
  /** How many turns its tasks may take; null leaves it as it is. */
  val taskTurns: Int? = null,
)
