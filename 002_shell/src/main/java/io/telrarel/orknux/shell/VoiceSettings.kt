package io.telrarel.orknux.shell

/**
 * A workspace's voice settings as the server gives them, and the turn-taking values the microphone
 * works with, where a setting the server leaves unset takes a default inside the server's ranges.
 */
data class VoiceSettings(
    val transcriptionModelId: String?,
    val speechModelId: String?,
    val pauseEndsTurnMillis: Int?,
    val speechOverRoomPercent: Int?,
    val unattendedMicrophoneMillis: Int?,
    val bargeInMillis: Int?,
    val bargeInWhileThinking: Boolean?,
    val speechChunking: String,
) {
    /** How many times the room's level a voice has to be. */
    val overRoom: Double get() = (speechOverRoomPercent ?: 300) / 100.0

    /** The pause that ends a turn. */
    val pauseMs: Long get() = (pauseEndsTurnMillis ?: 2_000).toLong()

    /** When a microphone nobody is at gives up. */
    val unattendedMs: Long get() = (unattendedMicrophoneMillis ?: 600_000).toLong()

    /** How long talking over the answer has to hold before it stops it; 0 is never. */
    val bargeMs: Long get() = (bargeInMillis ?: 600).toLong()

    /** Whether talking over the model stops it while it is still thinking. */
    val bargeThinking: Boolean get() = bargeInWhileThinking ?: false
}
