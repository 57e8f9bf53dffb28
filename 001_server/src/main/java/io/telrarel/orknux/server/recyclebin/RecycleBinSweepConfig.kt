/*
 * Registers a db-scheduler recurring task that calls RecycleBin.sweep. The whole configuration
 * loads when the db-scheduler.enabled property is missing or true, and is skipped for any other
 * value.
 */
package io.telrarel.orknux.server.recyclebin

import com.github.kagkarlsson.scheduler.task.helper.RecurringTask
import com.github.kagkarlsson.scheduler.task.helper.Tasks
import com.github.kagkarlsson.scheduler.task.schedule.Schedules
import org.slf4j.LoggerFactory
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import java.time.Duration

/**
 * Empties the recycle bin on a clock, with an hour between sweeps. A failed
 * sweep is logged and the next one runs as usual.
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnProperty(prefix = "db-scheduler", name = ["enabled"], havingValue = "true", matchIfMissing = true)
class RecycleBinSweepConfig {

    /**
     * fixedDelay counts the hour from the end of a run, so a slow sweep pushes the next one back
     * instead of overlapping it. runCatching keeps the exception from reaching the scheduler.
     */
    @Bean
    fun recycleBinSweepTask(recycleBin: RecycleBin): RecurringTask<Void> =
        Tasks.recurring(TASK_NAME, Schedules.fixedDelay(EVERY))
            .execute { _, _ ->
                runCatching { recycleBin.sweep() }
                    .onFailure { log.error("The recycle bin could not be swept", it) }
            }

    companion object {
        /**
         * db-scheduler identifies the task by this name in its stored executions.
         */
        const val TASK_NAME = "recycle-bin-sweep"
        private val EVERY: Duration = Duration.ofHours(1)
        private val log = LoggerFactory.getLogger(RecycleBinSweepConfig::class.java)
    }
}
