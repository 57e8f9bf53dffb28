package io.telrarel.orknux.server.command

/**
 * The switch and when and by whom it was last changed. [changedAt] and
 * [changedBy] are absent when no change is known.
 */
data class CommandRunSwitchView(
    val enabled: Boolean,
    val configured: Boolean,
    val changedAt: String?,
    val changedBy: String?,
)
