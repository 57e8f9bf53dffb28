package io.telrarel.orknux.server.box

import io.telrarel.orknux.server.graphql.Refusal

/** Thrown when the kept-output size of a local box command is out of range. */
class LocalBoxOutputKeptOutOfRangeException(
    val bytes: Int,
) : RuntimeException(
    "$bytes is not a number of bytes of a local box command's output to keep. " +
        "Choose between 0 and 16777216."
), Refusal {
    /**
     * The refused value is handed to Refusal under the key "bytes", so callers can show it without
     * parsing the message text.
     */
    override val arguments: Map<String, Int> get() = mapOf("bytes" to bytes)
}
