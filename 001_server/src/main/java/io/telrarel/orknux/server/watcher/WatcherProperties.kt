package io.telrarel.orknux.server.watcher

import org.springframework.boot.context.properties.ConfigurationProperties

/**
 * Settings bind under the orknux.watchers prefix; any field left unset keeps the default shown,
 * and the look backoff defaults come from DEFAULT_LOOK_BACKOFF.
 */
@ConfigurationProperties(prefix = "orknux.watchers")
data class WatcherProperties(
    val maxSeconds: Int = 604_800,
    val minIntervalSeconds: Int = 15,
    val maxPerAgent: Int = 10,
    val minAgentCheckSeconds: Int = 300,
    /* The look backoff: the starting interval, the rate it grows at, and the longest it
       becomes. */
    val lookInitialSeconds: Int = DEFAULT_LOOK_BACKOFF.initialSeconds,
    val lookMultiplier: Double = DEFAULT_LOOK_BACKOFF.multiplier,
    val lookMaxSeconds: Int = DEFAULT_LOOK_BACKOFF.maxSeconds,
)
