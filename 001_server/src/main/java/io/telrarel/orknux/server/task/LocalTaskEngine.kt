package io.telrarel.orknux.server.task

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.slf4j.LoggerFactory
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.context.SmartLifecycle
import org.springframework.stereotype.Service

/**
 * The installation's own task engine, for when Temporal is switched off: each task's turns run
 * on a thread of their own, and a parked task is taken up again after its delay. [TaskSweep] takes
 * up, through [recover], those a restart cut off and those left queued.
 */
@Service
@ConditionalOnProperty(name = ["orknux.temporal.enabled"], havingValue = "false")
class LocalTaskEngine(
    private val loop: TaskLoop,
) : TaskEngine, SmartLifecycle {

    private val log = LoggerFactory.getLogger(javaClass)

    /** Tasks this instance has in hand: taking turns now, or parked with their next turn set. */
    private val inHand = ConcurrentHashMap<Long, Hand>()

    /** A task in hand, with its next turn when it is parked. */
    private class Hand {
        @Volatile var parked: ScheduledFuture<*>? = null
    }

    private var clock: ScheduledExecutorService? = null

    @Volatile
    private var running = false

    override fun start() {
        // A fresh executor on each start, so the engine can be started again after a stop.
        val scheduled = Executors.newSingleThreadScheduledExecutor { Thread(it, "task-engine").apply { isDaemon = true } }
        clock = scheduled
        running = true
    }

    override fun stop() {
        running = false
        // Parked turns that have not yet come due are dropped with the executor.
        clock?.shutdownNow()
        clock = null
    }

    override fun isRunning() = running

    override fun begin(taskId: Long) {
        // A task already in hand is not started a second time.
        if (inHand.putIfAbsent(taskId, Hand()) != null) return
        Thread.ofVirtual().name("task-$taskId").start { turns(taskId) }
    }

    override fun nudge(taskId: Long) {
        val hand = inHand[taskId] ?: return
        // Only a parked task is woken. cancel returns true only when the timed turn has not begun,
        // so the wake and the timer never both start turns. A working task notices the change at
        // its next advance.
        if (hand.parked?.cancel(false) == true) {
            hand.parked = null
            Thread.ofVirtual().name("task-$taskId").start { turns(taskId) }
        }
    }

    override fun recover(taskId: Long): Boolean {
        if (inHand.containsKey(taskId)) return false
        begin(taskId)
        return true
    }

    /** Takes the task's turns until it parks or is over. */
    private fun turns(taskId: Long) {
        try {
            // After stop, the current turn finishes and no further one begins.
            while (running) {
                when (val turn = loop.advance(taskId)) {
                    is TaskTurn.Working -> continue
                    is TaskTurn.Parked -> {
                        // Once stopped there is no clock to park on, so the task is let go.
                        val next = clock ?: break
                        val hand = inHand.computeIfAbsent(taskId) { Hand() }
                        hand.parked = next.schedule({
                            hand.parked = null
                            Thread.ofVirtual().name("task-$taskId").start { turns(taskId) }
                        }, turn.after.toMillis(), TimeUnit.MILLISECONDS)
                        // Returning without removing it keeps the parked task in hand, so
                        // [recover] leaves it alone.
                        return
                    }
                    is TaskTurn.Over -> break
                }
            }
        } catch (failure: Exception) {
            log.warn("Task {} stopped on a failure; the sweep takes it up again", taskId, failure)
        }
        // Reached on Over, on a failure or on stop. The task can then be taken up again by
        // [recover].
        inHand.remove(taskId)
    }
}
