/*
 * Registers a recurring db-scheduler task that calls ScheduleService.tick(), waiting the
 * configured tick interval after each run ends before starting the next.
 */
package io.telrarel.orknux.server.schedule

import com.github.kagkarlsson.scheduler.task.helper.RecurringTask
import com.github.kagkarlsson.scheduler.task.helper.Tasks
import com.github.kagkarlsson.scheduler.task.schedule.Schedules

import io.telrarel.orknux.server.trigger.TriggerSchedulerProperties
import org.springframework.boot.context.properties.EnableConfigurationProperties

import org.slf4j.LoggerFactory
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * Loaded unless db-scheduler.enabled is set to something other than true; a missing key counts as
 * enabled.
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnProperty(prefix = "db-scheduler", name = ["enabled"], havingValue = "true", matchIfMissing = true)
@EnableConfigurationProperties(TriggerSchedulerProperties::class)
open class ScheduleSchedulerConfig {

    /**
     * Because tick() failures are caught inside the handler, each run ends normally and the next
     * one is still scheduled.
     */
    @Bean
    open fun agentScheduleTask(schedules: ScheduleService, properties: TriggerSchedulerProperties): RecurringTask<Void> =
        Tasks.recurring(TASK_NAME, Schedules.fixedDelay(properties.tickInterval))
            .execute { _, _ ->
                // Failures are logged, not rethrown.
                runCatching { schedules.tick() }.onFailure { log.error("The agents' schedules could not be run", it) }
            }

    companion object {
        /**
         * The name db-scheduler uses to identify this recurring task.
         */
        const val TASK_NAME = "agent-schedules"

        private val log = LoggerFactory.getLogger(ScheduleSchedulerConfig::class.java)
    }
}
