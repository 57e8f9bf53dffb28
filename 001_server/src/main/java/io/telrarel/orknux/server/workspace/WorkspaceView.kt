package io.telrarel.orknux.server.workspace

import io.telrarel.orknux.server.user.RoleRef

/**
 * A workspace as its members read it: its name, who it opens to, and its settings, with the
 * installation's command marker beside its own.
 */
data class WorkspaceView(
    val id: Long,
    val name: String,
    val description: String?,
    val adminWorkspace: Boolean,
    val roles: List<RoleRef>,
    val adminRoles: List<RoleRef>,
    val commandMarker: String?,
    val commandMarkerDefault: String,
    val transcriptionModelId: Long?,
    val speechModelId: Long?,
    val voicePauseEndsTurnMs: Int?,
    val voiceSpeechOverRoomPercent: Int?,
    val voiceUnattendedMicrophoneMs: Int?,
    val voiceBargeInMs: Int?,
    val voiceBargeInWhileThinking: Boolean?,
    val voiceSpeechChunking: SpeechChunking?,
    val researchReviewRounds: Int?,
    val researchFollowUps: Int?,
    val quickChatModelId: Long?,
    val quickChatMayWrite: Boolean,
    val compactionThresholdTokens: Int,
    val compactionSummaryTokens: Int,
    val scriptTimeoutSeconds: Int,
    val taskTurns: Int,
    val createdAt: String,
    val lastModifiedAt: String,
    val lastModifiedBy: String,
)
