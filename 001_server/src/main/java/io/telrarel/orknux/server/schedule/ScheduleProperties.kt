package io.telrarel.orknux.server.schedule

import org.springframework.boot.context.properties.ConfigurationProperties

/**
 * Schedule limits configured under the `orknux.schedules.*` keys. The `*Configured()` accessors of
 * [ScheduleSettings] read these when no installation setting overrides them.
 *
 *  - [minIntervalSeconds] - the smallest time between the same schedule's firings.
 *  - [maxPerAgent] - the most schedules one agent may hold.
 */
@ConfigurationProperties(prefix = "orknux.schedules")
data class ScheduleProperties(
    val minIntervalSeconds: Int = DEFAULT_SCHEDULE_MIN_INTERVAL_SECONDS,
    val maxPerAgent: Int = DEFAULT_SCHEDULE_MAX_PER_AGENT,
)
