package io.telrarel.orknux.server.task

import io.telrarel.orknux.server.attachment.InstallationSettings
import jakarta.annotation.PreDestroy
import java.time.OffsetDateTime
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.slf4j.LoggerFactory
import org.springframework.boot.context.event.ApplicationReadyEvent
import org.springframework.context.event.EventListener
import org.springframework.stereotype.Component

/**
 * Takes up, through the [TaskEngine] in force, the tasks it may not have in hand: once the server is
 * ready those a restart cut off (queued, running or waiting), and every `task.sweep.minutes` those
 * left queued that long - such as one whose start failed while Temporal was down. Each engine's
 * [TaskEngine.recover] knows whether it has the task in hand already.
 */
@Component
class TaskSweep(
    private val engine: TaskEngine,
    private val tasks: TaskRepository,
    private val settings: InstallationSettings,
) {
    private val log = LoggerFactory.getLogger(javaClass)

    /**
     * One daemon thread runs the start-up pass and every sweep, so they never overlap, and it does
     * not keep the JVM alive on shutdown.
     */
    private val clock = Executors.newSingleThreadScheduledExecutor { Thread(it, "task-sweep").apply { isDaemon = true } }

    @EventListener(ApplicationReadyEvent::class)
    fun start() {
        // The start-up pass runs on the sweep thread, so readiness is not held up. The first sweep
        // is queued behind it.
        clock.execute { tasks.inState(listOf(TaskStatus.QUEUED, TaskStatus.RUNNING, TaskStatus.WAITING)).forEach { taken(requireNotNull(it.id)) } }
        scheduleSweep()
    }

    @PreDestroy
    fun stop() {
        clock.shutdownNow()
    }

    private fun scheduleSweep() {
        // Once stop has shut the executor down, no further sweep is scheduled; this also ends the
        // chain of reschedules.
        if (clock.isShutdown) return
        clock.schedule({
            // A failing sweep is only logged, so the next one is still scheduled; an exception
            // here would end the chain.
            runCatching { sweep() }.onFailure { log.warn("Could not look for tasks left queued", it) }
            scheduleSweep()
        }, settings.taskSweepMinutes().toLong(), TimeUnit.MINUTES)
    }

    /** Takes up the tasks queued since before [before] (by default `task.sweep.minutes` ago); how many. */
    fun sweep(before: OffsetDateTime = OffsetDateTime.now().minusMinutes(settings.taskSweepMinutes().toLong())): Int =
        tasks.idsInStateSince(TaskStatus.QUEUED, before).count(::taken)

    /**
     * A task whose recovery throws counts as not taken and is logged. The others in the same pass
     * still get their turn.
     */
    private fun taken(taskId: Long): Boolean =
        runCatching { engine.recover(taskId) }.onFailure { log.warn("Task {} could not be taken up: {}", taskId, it.message) }.getOrDefault(false)
}
