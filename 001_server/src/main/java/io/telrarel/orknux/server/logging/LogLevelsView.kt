/*
 * Snapshot pairing each logger's levels with suggested names, allowed level names, and in-use
 * versus configured revert and follow durations.
 */
package io.telrarel.orknux.server.logging

data class LogLevelsView(
    val loggers: List<LoggerLevelView>,
    val suggestions: List<String>,
    val levels: List<String>,
    val rootRevertMinutes: Int,
    val rootRevertMinutesConfigured: Int,
    val followSeconds: Int,
    val followSecondsConfigured: Int,
)
