package io.telrarel.orknux.server.watcher

/** Each watcher limit in effect, beside the value configured, as the schedule settings show theirs. */
data class WatcherSettingsView(
    val maxSeconds: Int,
    val maxSecondsConfigured: Int,
    val minIntervalSeconds: Int,
    val minIntervalSecondsConfigured: Int,
    val maxPerAgent: Int,
    val maxPerAgentConfigured: Int,
    val minAgentCheckSeconds: Int,
    val minAgentCheckSecondsConfigured: Int,
    val lookInitialSeconds: Int,
    val lookMultiplier: Double,
    val lookMaxSeconds: Int,
)
