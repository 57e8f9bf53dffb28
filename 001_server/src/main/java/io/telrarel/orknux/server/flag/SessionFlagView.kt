package io.telrarel.orknux.server.flag

import java.time.OffsetDateTime

/**
 * One flag as the supervisor sees it: the flag plus the session it addresses and
 * the workspace that session lives in.
 */
data class SessionFlagView(
   val id: Long,
   val at: String,
   val workspaceId: Long,
   val workspaceName: String?,
   val sessionId: Long,
   val sessionTitle: String?,
   val agentName: String,
   val type: SessionFlagType,
   val severity: Int,
   val note: String,
   val state: SessionFlagState,
   val clearedAt: String?,
   val clearedBy: String?,
   val flaggedAt: OffsetDateTime,
)
