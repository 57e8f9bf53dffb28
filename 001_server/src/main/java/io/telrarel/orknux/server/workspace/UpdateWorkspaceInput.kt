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
)
