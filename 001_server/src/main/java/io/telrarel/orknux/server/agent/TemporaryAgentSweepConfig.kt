package io.telrarel.orknux.server.agent

import com.github.kagkarlsson.scheduler.task.helper.RecurringTask
import com.github.kagkarlsson.scheduler.task.helper.Tasks
import com.github.kagkarlsson.scheduler.task.schedule.Schedules
import java.time.Duration
import org.slf4j.LoggerFactory
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * Sweeps the temporary agents whose conversation went quiet, on a clock, as the recycle bin is
 * swept. A failed sweep is logged and the next one runs as usual.
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnProperty(prefix = "db-scheduler", name = ["enabled"], havingValue = "true", matchIfMissing = true)
class TemporaryAgentSweepConfig {

    /**
     * The task exists unless db-scheduler.enabled is set to something other than "true". Fixed
     * delay counts from the end of the last run, so sweeps never overlap. Catching here lets every
     * run end normally.
     */
    @Bean
    fun temporaryAgentSweepTask(temporary: TemporaryAgents): RecurringTask<Void> =
        Tasks.recurring(TASK_NAME, Schedules.fixedDelay(EVERY))
            .execute { _, _ ->
                runCatching { temporary.sweep() }.onFailure { log.error("The temporary agents could not be swept", it) }
            }

    companion object {
        /**
         * db-scheduler stores its executions under this name.
         */
        const val TASK_NAME = "temporary-agent-sweep"
        private val EVERY: Duration = Duration.ofMinutes(10)
        private val log = LoggerFactory.getLogger(TemporaryAgentSweepConfig::class.java)
    }
}
