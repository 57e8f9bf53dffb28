package io.telrarel.orknux.server.command

/**
 * A run as the interface draws it: the state, the output from `from`, and
 * the position to ask from next time.
 *
 * [timeoutSeconds] is the limit the run gets.
 */
data class CommandRunView(
    val id: String,
    val state: CommandRunState,
    val output: String,
    val next: Int,
    val exitCode: Int?,
    val message: String?,
    val truncated: Boolean,
    val elevated: Boolean,
    val timeoutSeconds: Int,
)
