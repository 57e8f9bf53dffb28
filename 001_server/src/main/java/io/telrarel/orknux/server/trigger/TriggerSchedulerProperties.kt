package io.telrarel.orknux.server.trigger

import java.time.Duration

import org.springframework.boot.context.properties.ConfigurationProperties

/**
 * Settings for the trigger scheduler, bound from the `db-scheduler` prefix.
 */
@ConfigurationProperties(prefix = "db-scheduler")
data class TriggerSchedulerProperties(
    val enabled: Boolean = true,
    val threads: Int = 4,
    val pollingInterval: Duration = Duration.ofSeconds(10),
    /** Cadence at which the scheduler tick fires. */
    val tickInterval: Duration = Duration.ofSeconds(10),
)
