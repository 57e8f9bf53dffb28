package io.telrarel.orknux.server.user

/**
 * Times are strings; lastUsedAt is null while the token has never been used.
 */
data class TokenView(
  val id: Long,
  val name: String,
  val createdAt: String,
  val lastUsedAt: String?,
  /** True when this credential may only read; it may change nothing. */
  val readOnly: Boolean = false,
  /** The tools this credential may call, by name. */
  val tools: List<String>? = null,
  /** The workspaces it reaches, by id; absent, it reaches every workspace. */
  val workspaces: List<Long>? = null,
)
