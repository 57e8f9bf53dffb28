/*
 * Carries one in-progress write by an agent, with an optional tool, a character count, timing and
 * an optional reading.
 */
package io.telrarel.orknux.server.llm

import java.time.Instant
import java.time.OffsetDateTime

data class SessionWriting(
    val agent: String,
    val tool: String?,
    val chars: Int,
    val since: OffsetDateTime,
    val at: Instant,
    val reading: SessionReading? = null,
)
