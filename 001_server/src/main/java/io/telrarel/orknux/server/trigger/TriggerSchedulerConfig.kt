package io.telrarel.orknux.server.trigger

import com.github.kagkarlsson.scheduler.task.helper.RecurringTask
import com.github.kagkarlsson.scheduler.task.helper.Tasks
import com.github.kagkarlsson.scheduler.task.schedule.Schedules
import org.slf4j.LoggerFactory
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/** Ticks the scheduled triggers through db-scheduler, at the trigger scheduler's tick interval. */
@Configuration(proxyBeanMethods = false)
@ConditionalOnProperty(prefix = "db-scheduler", name = ["enabled"], havingValue = "true", matchIfMissing = true)
@EnableConfigurationProperties(TriggerSchedulerProperties::class)
class TriggerSchedulerConfig {

    /**
     * With a fixed delay, the next tick waits for the last one to finish, so ticks of this task
     * never overlap. Failures are logged and not rethrown, so the task keeps recurring.
     */
    @Bean
    fun workflowTriggerTask(schedule: TriggerSchedule, properties: TriggerSchedulerProperties): RecurringTask<Void> =
        Tasks.recurring(TASK_NAME, Schedules.fixedDelay(properties.tickInterval))
            .execute { _, _ ->
                runCatching { schedule.tick() }.onFailure { log.error("The scheduled triggers could not be run", it) }
            }

    companion object {
        /**
         * db-scheduler keeps tasks by this name, so renaming it makes a different task.
         */
        const val TASK_NAME = "workflow-triggers"
        private val log = LoggerFactory.getLogger(TriggerSchedulerConfig::class.java)
    }
}
