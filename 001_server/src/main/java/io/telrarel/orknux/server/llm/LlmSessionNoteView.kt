/*
 * Read-only shape of one session note, with its time as text.
 */
package io.telrarel.orknux.server.llm

data class LlmSessionNoteView(
    val id: Long,
    val note: String,
    val writtenBy: String,
    val writtenAt: String,
)
