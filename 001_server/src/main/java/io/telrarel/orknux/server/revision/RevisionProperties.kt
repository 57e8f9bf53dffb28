/*
 * Holds revision settings bound from configuration: retention in days, plus the sweep's on/off
 * switch, interval and initial delay.
 */
package io.telrarel.orknux.server.revision

import java.time.Duration
import org.springframework.boot.context.properties.ConfigurationProperties

/**
 * Any key left unset keeps the default shown here.
 */
@ConfigurationProperties(prefix = "orknux.revision")
data class RevisionProperties(
    val retentionDays: Int = 14,
    val sweepEnabled: Boolean = true,
    val sweepInterval: Duration = Duration.ofHours(6),
    val sweepInitialDelay: Duration = Duration.ofMinutes(2),
)
