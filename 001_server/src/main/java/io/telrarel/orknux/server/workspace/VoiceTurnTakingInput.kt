package io.telrarel.orknux.server.workspace

/**
 * A workspace's voice turn-taking as one setting, in the ranges [VoiceTurnTaking] accepts; each
 * field left null is back at the default.
 */
data class VoiceTurnTakingInput(
    val pauseEndsTurnMs: Int? = null,
    val speechOverRoomPercent: Int? = null,
    val unattendedMicrophoneMs: Int? = null,
    val bargeInMs: Int? = null,
    val bargeInWhileThinking: Boolean? = null,
    val speechChunking: SpeechChunking? = null,
)
