package io.telrarel.orknux.server.llm

/**
 * View of a session for the UI.
 *
 * [id] is the row's primary key and [workspaceId] the workspace the session belongs to.
 * [title] is the display name assigned to the session, or null when none is set.
 * [parentId] links a subagent to the session that spawned it; null for a top-level session.
 * [active] marks the workspace's currently active session, and [working] whether a prompt
 * is currently running on it. [subagentCount] is how many subagent sessions this session
 * has spawned, and [agentDetails] the session's agent details, or null when there are none.
 * [spent] is the session's token and request usage.
 */
data class LlmSessionView(
    val id: Long,
    val workspaceId: Long,
    val key: String,
    val keyPrefix: String?,
    val eventCount: Int,
    val createdAt: String,
    val lastEventAt: String?,
    val title: String?,
    val parentId: Long?,
    val active: Boolean,
    val working: Boolean,
    val subagentCount: Int,
    val agentDetails: String?,
    val spent: SessionSpendView,
)
