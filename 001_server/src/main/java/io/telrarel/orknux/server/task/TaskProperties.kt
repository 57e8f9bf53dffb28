package io.telrarel.orknux.server.task

import org.springframework.boot.context.properties.ConfigurationProperties
import java.time.Duration

/**
 * A task's limits, bound from `orknux.task`.
 */
@ConfigurationProperties(prefix = "orknux.task")
data class TaskProperties(
  val maxTurns: Int = 40,
  val workingTime: Duration = Duration.ofHours(2),
  val patience: Duration = Duration.ofDays(7),
) {
  /**
   * Fixed in code, so unlike the limits above it cannot be set under orknux.task.
   */
  companion object {
    /** Interval between polls while waiting. */
    val POLL_WHILE_WAITING: Duration = Duration.ofSeconds(30)
  }
}
