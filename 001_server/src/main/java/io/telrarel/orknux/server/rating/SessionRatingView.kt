package io.telrarel.orknux.server.rating

import io.telrarel.orknux.server.usage.PromptSource

/** One row in the ratings table. */
data class SessionRatingView(
    val id: Long,
    val at: String,
    val score: Int,
    val review: String?,
    val sessionId: Long,
    val sessionTitle: String?,
    val workspaceId: Long,
    val workspaceName: String?,
    val agentName: String,
    val source: PromptSource,
    val personKey: String,
    val personName: String?,
)
