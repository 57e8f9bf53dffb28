package io.telrarel.orknux.server.watcher

import com.github.kagkarlsson.scheduler.task.helper.RecurringTask
import com.github.kagkarlsson.scheduler.task.helper.Tasks
import com.github.kagkarlsson.scheduler.task.schedule.Schedules
import io.telrarel.orknux.server.trigger.TriggerSchedulerProperties
import org.slf4j.LoggerFactory
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/** Calls the due watchers' tools at the scheduler's tick, as the agents' schedules are run. */
@Configuration(proxyBeanMethods = false)
@ConditionalOnProperty(prefix = "db-scheduler", name = ["enabled"], havingValue = "true", matchIfMissing = true)
class WatcherSchedulerConfig {

    /**
     * A fixed delay counts from the end of the previous run, so ticks do not overlap. Failures are
     * caught and logged, so the recurring task keeps running.
     */
    @Bean
    fun agentWatcherTask(watchers: WatcherService, properties: TriggerSchedulerProperties): RecurringTask<Void> =
        Tasks.recurring(TASK_NAME, Schedules.fixedDelay(properties.tickInterval))
            .execute { _, _ ->
                runCatching { watchers.tick() }.onFailure { log.error("The agents' watchers could not be checked", it) }
            }

    companion object {
        /**
         * The name the scheduler keeps this recurring task under.
         */
        const val TASK_NAME = "agent-watchers"
        private val log = LoggerFactory.getLogger(WatcherSchedulerConfig::class.java)
    }
}
