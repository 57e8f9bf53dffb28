/*
 * One logger's row: its set, configured, effective and default levels, plus an optional revert
 * time.
 */
package io.telrarel.orknux.server.logging

data class LoggerLevelView(
    val name: String,
    val level: String?,
    val configuredLevel: String?,
    val effectiveLevel: String,
    val defaultLevel: String?,
    val revertsAt: String?,
)
