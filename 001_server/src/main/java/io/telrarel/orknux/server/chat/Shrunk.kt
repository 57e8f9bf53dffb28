package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.ChatTurn

/** A transcript made smaller: fewer turns, plus the account of what was dropped. */
data class Shrunk(
    /** What the next model call is shown. */
    val turns: List<ChatTurn>,
    /** The memory of everything no longer shown, or null when there is none. */
    val summary: String?,
    /** How many turns the summary stands in for. */
    val replaced: Int,
    /** How many turns were cut with nothing kept of them. */
    val trimmed: Int,
)
