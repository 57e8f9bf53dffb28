package io.telrarel.orknux.server.security

/**
 * What is shown about one role: its identity, what it entitles (its [scopes]), what it [matches], whether it is built in, and when it
 * was last modified and by whom.
 */
data class RoleView(
  val id: Long,
  val name: String,
  val description: String?,
  val scopes: List<RoleScope>,
  val matches: List<String>,
  val builtin: Boolean,
  val lastModifiedAt: String,
  val lastModifiedBy: String,
)
