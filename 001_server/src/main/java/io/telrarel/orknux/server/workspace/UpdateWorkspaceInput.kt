package io.telrarel.orknux.server.workspace

/**
 * Leaving roleIds or adminRoleIds out gives null, which is not the same as an empty list.
 */
data class UpdateWorkspaceInput(
  val name: String,
  val description: String? = null,
  val roleIds: List<Long>? = null,
  val adminRoleIds: List<Long>? = null,
)
