package io.telrarel.orknux.server.usage

/**
 * One session's usage for a single person in the report. [others] lists the other people
 * who also had usage on this session.
 */
data class UsageSessionShareView(
    val sessionId: Long,
    val title: String?,
    val workspaceId: Long,
    val workspaceName: String?,
    /** This person's portion of the session's tokens. */
    val tokens: Double,
    /** The session's total tokens. */
    val sessionTokens: Double,
    /** This person's priced share; null when there is none. */
    val cost: String?,
    val partlyUnpriced: Boolean,
    val lastActiveAt: String?,
    val others: List<String>,
)
