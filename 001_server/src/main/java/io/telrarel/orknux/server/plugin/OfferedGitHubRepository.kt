package io.telrarel.orknux.server.plugin

/** A GitHub repository that was offered, with its star count and archive state. */
data class OfferedGitHubRepository(
    val fullName: String,
    val url: String,
    val stars: Int,
    val archived: Boolean,
    val checkedAt: String?,
)
