package io.telrarel.orknux.workflow.execution

import io.telrarel.orknux.server.obj.ObjectShapes
import io.telrarel.orknux.workflow.ExecutionKnob
import io.telrarel.orknux.workflow.ExecutionTuning
import io.telrarel.orknux.server.workflow.WorkflowEdgeInput
import io.telrarel.orknux.server.workflow.WorkflowGraphs
import org.slf4j.LoggerFactory
import org.springframework.boot.context.event.ApplicationReadyEvent
import org.springframework.context.ApplicationEventPublisher
import org.springframework.context.event.EventListener
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Component
import tools.jackson.databind.ObjectMapper
import java.time.Duration
import java.time.OffsetDateTime
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.ThreadLocalRandom
import kotlin.math.pow

/**
 * Drives runs: takes the steps that are ready (every edge into them settled, and one of them taken),
 * runs each through the first [NodeRunner] that supports its kind, hands outputs on along the edges
 * the results chose, parks waiting steps, repeats, times out and retries steps as their node allows,
 * and ends the run.
 * One run is driven by one thread at a time; a wake that comes while it is driven drives it again after.
 */
@Component
class ExecutionEngine(
    private val executions: WorkflowExecutionRepository,
    private val steps: ExecutionStepRepository,
    private val runners: List<NodeRunner>,
    private val graphs: WorkflowGraphs,
    private val runLog: RunLogger,
    private val events: ApplicationEventPublisher,
    private val shapes: ObjectShapes,
    private val mapper: ObjectMapper,
    private val tuning: ExecutionTuning,
) {
    private val log = LoggerFactory.getLogger(javaClass)
    /**
     * Each wake and each timed step gets a virtual thread of its own.
     */
    private val pool = Executors.newVirtualThreadPerTaskExecutor()
    /**
     * This thread only schedules wakes; the drives run on [pool], so a long step never holds back
     * another run's timer.
     */
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "workflow-wakes").apply { isDaemon = true } }

    /** Runs being driven, each with whether it was woken again meanwhile. */
    private val driving = HashMap<Long, Boolean>()

    /** Drives the run on another thread: its ready steps run, parked ones are looked at again. */
    fun wake(executionId: Long) {
        // Returns at once. A wake for a run already being driven folds into one more pass of that
        // drive.
        pool.execute { drive(executionId) }
    }

    /** Runs left RUNNING when the server stopped are driven on. */
    @EventListener(ApplicationReadyEvent::class)
    fun resumeRunning() {
        executions.findByStatus(ExecutionStatus.RUNNING).forEach { run ->
            run.id?.let { id ->
                // A step left running when the server stopped runs again with the input it was given.
                steps.findByExecutionIdOrderByOrderAsc(id).filter { it.status == StepStatus.RUNNING }.forEach { step ->
                    step.status = StepStatus.WAITING
                    steps.save(step)
                }
                wake(id)
            }
        }
    }

    private fun wakeAfter(executionId: Long, wait: Duration) {
        // A wait that is already due still schedules a wake, 1 ms out.
        timer.schedule({ wake(executionId) }, wait.toMillis().coerceAtLeast(1), TimeUnit.MILLISECONDS)
    }

    private fun drive(id: Long) {
        // Only one thread drives a run; a later arrival marks it woken again and leaves.
        val entered = synchronized(driving) {
            if (id in driving) { driving[id] = true; false } else { driving[id] = false; true }
        }
        if (!entered) return
        do {
            try {
                advance(id)
            } catch (fault: RuntimeException) {
                log.error("Run {} could not be driven on", id, fault)
                // Any fault while driving fails the run. RunEnded is published only when end
                // reports that this call changed the run, so it is published once.
                if (executions.end(id, ExecutionStatus.FAILED, null, fault.message ?: fault.javaClass.simpleName, OffsetDateTime.now()) == 1) {
                    events.publishEvent(RunEnded(id))
                }
            }
        } while (!synchronized(driving) {
                // Checked and cleared under the lock, so a wake that comes as the pass ends gets
                // another pass instead of being lost.
                if (driving[id] == true) { driving[id] = false; false } else { driving.remove(id); true }
            })
    }

    private fun advance(id: Long) {
        while (true) {
            // A run that is gone, or no longer RUNNING, is not driven on.
            val run = executions.findByIdOrNull(id) ?: return
            if (run.status != ExecutionStatus.RUNNING) return
            val all = steps.findByExecutionIdOrderByOrderAsc(id)
            val byKey = all.associateBy { it.nodeKey }
            // Edges to or from a node that has no step are left out.
            val edges = graphs.read(run.graph).edges.filter { it.source in byKey && it.target in byKey }
            val into = edges.groupBy { it.target }

            // Steps are in an order where edges run forward, so one pass settles every bypass.
            all.filter { it.status == StepStatus.PENDING }.forEach { step ->
                val incoming = into[step.nodeKey].orEmpty()
                // Every source is done and none took the edge here. bypassed keeps this skip from
                // flowing, so the bypass spreads along everything after it.
                if (incoming.isNotEmpty() && incoming.all { byKey.getValue(it.source).status in FINISHED } &&
                    incoming.none { taken(it, byKey.getValue(it.source)) }
                ) {
                    step.status = StepStatus.SKIPPED
                    step.bypassed = true
                    step.finishedAt = OffsetDateTime.now()
                    steps.save(step)
                }
            }

            val now = OffsetDateTime.now()
            // One step a pass, the first ready in step order; the next pass reads everything
            // again.
            val ready = all.firstOrNull { step ->
                when (step.status) {
                    // A step with no incoming edge starts the run. A FAILED source counts as done
                    // but never takes an edge.
                    StepStatus.PENDING -> into[step.nodeKey].orEmpty().let { incoming ->
                        incoming.all { byKey.getValue(it.source).status in FINISHED } &&
                            (incoming.isEmpty() || incoming.any { taken(it, byKey.getValue(it.source)) })
                    }
                    // A parked step is ready once its time has come, when it has no time set, or
                    // once the run it called has ended.
                    StepStatus.WAITING -> step.waitUntil?.isAfter(now) != true || calledRunEnded(step)
                    else -> false
                }
            }
            if (ready == null) {
                val waiting = all.filter { it.status == StepStatus.WAITING }
                if (waiting.isNotEmpty()) {
                    // The run wakes again at the soonest parked step's time; this drive ends here.
                    waiting.mapNotNull { it.waitUntil }.minOrNull()?.let { wakeAfter(id, Duration.between(now, it)) }
                    return
                }
                // Steps still pending or running keep the run open rather than completing it.
                if (all.any { it.status == StepStatus.PENDING || it.status == StepStatus.RUNNING }) return
                // The run gives the output of the last completed step in step order, or its own
                // input when none completed.
                val last = all.lastOrNull { it.status == StepStatus.COMPLETED }
                if (executions.end(id, ExecutionStatus.COMPLETED, last?.output ?: run.input, null, OffsetDateTime.now()) == 1) {
                    runLog.write(id, null, LogLevel.INFO, "Run #$id completed")
                    events.publishEvent(RunEnded(id))
                }
                return
            }
            runStep(run, ready, inputOf(run, ready, into[ready.nodeKey].orEmpty(), byKey))
        }
    }

    /** What a step is handed: the output of the latest source it is reached from, else the run's input. */
    private fun inputOf(run: WorkflowExecution, step: ExecutionStep, incoming: List<WorkflowEdgeInput>, byKey: Map<String, ExecutionStep>): String? {
        // A parked or repeating step resumes with the input it was first given.
        if (step.status == StepStatus.WAITING) return step.input
        val source = incoming.map { byKey.getValue(it.source) }.filter { s -> incoming.any { e -> e.source == s.nodeKey && taken(e, s) } }
            .maxByOrNull { it.order } ?: return run.input
        // A step that was skipped hands on what it was given.
        return if (source.status == StepStatus.SKIPPED) source.input else source.output
    }

    private fun taken(edge: WorkflowEdgeInput, source: ExecutionStep): Boolean {
        // A skip the node chose flows on; a bypass never does.
        val flows = source.status == StepStatus.COMPLETED || (source.status == StepStatus.SKIPPED && !source.bypassed)
        if (!flows) return false
        // An edge with no branch is taken from any source that flows. An OPTION edge also needs
        // the chosen key: a source that chose OPTION "b" takes only the edge whose option is "b".
        val branch = edge.branch ?: return true
        return branch == source.branch && (branch != EdgeBranch.OPTION || edge.option == source.branchKey)
    }

    private fun calledRunEnded(step: ExecutionStep): Boolean =
        step.childExecutionId?.let { executions.findByIdOrNull(it)?.status != ExecutionStatus.RUNNING } ?: false

    private fun runStep(run: WorkflowExecution, step: ExecutionStep, input: String?) {
        val id = requireNotNull(run.id)
        val now = OffsetDateTime.now()
        step.status = StepStatus.RUNNING
        // Kept from the first start, because the retry budget counts from there.
        step.startedAt = step.startedAt ?: now
        // Saved so a step resumed after a restart gets the same input.
        step.input = input
        steps.save(step)
        try {
            val runner = runners.firstOrNull { it.supports(step.kind) }
                ?: throw StepFailedException(step.nodeKey, "Nothing in this server runs ${step.kind} nodes")
            // Null means no limit. Otherwise the limit is clamped to 1..the knob: 100000 with the
            // fallback knob becomes 3600.
            val limit = step.timeoutSeconds?.coerceIn(1, tuning.valueOf(ExecutionKnob.NODE_TIMEOUT_MOST_SECONDS))
            val result = within(step, limit) { StepInterrupts.during(StepInterrupts.Step(id, step.nodeKey)) { runner.run(step, input, run.input) } }
            when (result.status) {
                StepStatus.WAITING -> {
                    val wait = result.wait ?: Duration.ofSeconds(DEFAULT_WAIT_SECONDS)
                    step.status = StepStatus.WAITING
                    // A later time already set is kept, so parking again never pushes the deadline
                    // back.
                    step.waitUntil = step.waitUntil?.takeIf { it.isAfter(now) } ?: now.plus(wait)
                    steps.save(step)
                    runLog.write(id, step.nodeKey, LogLevel.INFO, result.output ?: "${step.name} is waiting")
                    events.publishEvent(StepParked(id, step.nodeKey))
                    wakeAfter(id, Duration.between(OffsetDateTime.now(), step.waitUntil))
                }
                StepStatus.COMPLETED, StepStatus.SKIPPED -> {
                    // Checked before anything is recorded; a mismatch fails the step through the
                    // catch below.
                    misshapen(step, result)?.let { throw StepFailedException(step.nodeKey, it) }
                    step.status = result.status
                    step.output = result.output
                    step.branch = result.branch
                    step.branchKey = result.branchKey
                    step.waitUntil = null
                    step.error = null
                    // repeatTimes 3 runs the node three times. After the first run repeats is 1
                    // and the log says "repeating (2 of 3)"; after the third, 3 < 3 fails and the
                    // step finishes. A skip never repeats.
                    val repeats = (step.repeatTimes ?: 1).coerceIn(1, tuning.valueOf(ExecutionKnob.NODE_REPEATS_MOST))
                    if (result.status == StepStatus.COMPLETED && ++step.repeats < repeats) {
                        // The node runs again at once with the same input; the last run's output is the step's.
                        step.status = StepStatus.WAITING
                        // Cleared so the next repeat is not taken for done because of the last
                        // repeat's called run.
                        step.childExecutionId = null
                        steps.save(step)
                        runLog.write(id, step.nodeKey, LogLevel.INFO, "${step.name} completed; repeating (${step.repeats + 1} of $repeats)")
                        return
                    }
                    step.finishedAt = OffsetDateTime.now()
                    steps.save(step)
                    val said = if (result.status == StepStatus.SKIPPED) "${step.name} was skipped: ${result.output}" else
                        "${step.name} completed" + (result.branch?.let { " by ${it.name.lowercase()}${result.branchKey?.let { k -> " ($k)" } ?: ""}" } ?: "")
                    runLog.write(id, step.nodeKey, LogLevel.INFO, said)
                }
                // Any other status a runner returns fails the step without retry.
                StepStatus.FAILED, StepStatus.PENDING, StepStatus.RUNNING ->
                    failed(id, step, result.output ?: "${step.name} failed", retryable = false)
            }
        } catch (failure: StepFailedException) {
            failed(id, step, failure.message ?: "${step.name} failed", failure.retryable)
        } catch (failure: RuntimeException) {
            log.warn("Step {} of run {} failed", step.nodeKey, id, failure)
            // Retryable unless the failure declares itself permanent.
            failed(id, step, failure.message ?: failure.javaClass.simpleName, !(failure is PermanentFailure && failure.permanent))
        }
    }

    /** Runs [block], failing the step (retryably) once it runs longer than [seconds], when given. */
    private fun <T> within(step: ExecutionStep, seconds: Int?, block: () -> T): T {
        // With no limit the block runs on the driving thread.
        if (seconds == null) return block()
        val running = pool.submit(Callable { block() })
        try {
            return running.get(seconds.toLong(), TimeUnit.SECONDS)
        } catch (late: TimeoutException) {
            running.cancel(true)
            throw StepFailedException(step.nodeKey, "${step.name} ran longer than its ${seconds}s", retryable = true)
        } catch (failed: ExecutionException) {
            // Unwraps the block's own exception, so a StepFailedException reaches runStep with its
            // retryable flag intact.
            throw failed.cause ?: failed
        }
    }

    /** What is wrong with a completed step's output for the object its node gives, or null when nothing is. */
    private fun misshapen(step: ExecutionStep, result: StepResult): String? {
        // Only nodes that declare an output object are checked.
        val objectId = step.outputObjectId ?: return null
        if (result.status != StepStatus.COMPLETED) return null
        // Output that is not JSON is checked as null.
        val output = result.output?.let { runCatching { mapper.readTree(it) }.getOrNull() }
        // When the named field is missing, the whole output is checked.
        val given = step.outputName?.takeIf { it.isNotBlank() }?.let { output?.get(it) } ?: output
        val problems = shapes.problems(objectId, given)
        return if (problems.isEmpty()) null else "its output is not of the shape it gives: ${problems.joinToString("; ")}"
    }

    /**
     * Tries the step again after its node's backoff, less a random part of it up to its jitter, while
     * attempts remain, the failure allows and the next try starts within the node's retry budget (counted
     * from the step's first start); else fails the run.
     */
    private fun failed(id: Long, step: ExecutionStep, message: String, retryable: Boolean) {
        // Null allows one attempt, meaning no retry; at most 10.
        val attempts = (step.retryAttempts ?: 1).coerceIn(1, MOST_ATTEMPTS)
        step.attempts += 1
        step.error = message
        // For example, backoff 5 s, multiplier 2 and a third failure give 5 × 2² = 20 s. A jitter
        // of 0.5 takes off up to half of that, leaving somewhere in (10, 20] s. The result is then
        // capped at retryMaxWaitSeconds, 3600 by default.
        val backoff = (step.retryBackoffSeconds ?: DEFAULT_BACKOFF_SECONDS) * (step.retryMultiplier ?: 1.0).pow(step.attempts - 1) *
            (1 - (step.retryJitter ?: 0.0) * ThreadLocalRandom.current().nextDouble())
        val wait = Duration.ofMillis((backoff.coerceAtMost((step.retryMaxWaitSeconds ?: MOST_WAIT_SECONDS).toDouble()) * 1000).toLong())
        val now = OffsetDateTime.now()
        // The budget is counted from the first start to when the next try would begin. For
        // example, started 50 s ago with a 20 s wait and a 60 s budget gives 70 > 60, so no retry.
        // Null sets no budget.
        val inBudget = step.retryBudgetSeconds?.let { Duration.between(step.startedAt ?: now, now.plus(wait)).toMillis() <= it * 1000L } ?: true
        if (retryable && step.attempts < attempts && inBudget) {
            step.status = StepStatus.WAITING
            step.waitUntil = OffsetDateTime.now().plus(wait)
            // A called run that failed is not waited on again: the next attempt starts a new one.
            step.childExecutionId = null
            steps.save(step)
            runLog.write(id, step.nodeKey, LogLevel.WARN, "${step.name} failed ($message); trying again in ${wait.toSeconds()}s")
            events.publishEvent(StepRetrying(id, step.nodeKey, step.name, step.attempts + 1, attempts, wait))
            wakeAfter(id, wait)
            return
        }
        // Attempts remained, so it was the budget that ran out; the error says so.
        if (retryable && step.attempts < attempts) step.error = "$message; its retry budget of ${step.retryBudgetSeconds}s is spent"
        step.status = StepStatus.FAILED
        step.finishedAt = OffsetDateTime.now()
        steps.save(step)
        runLog.write(id, step.nodeKey, LogLevel.ERROR, "${step.name} failed: ${step.error}")
        if (executions.end(id, ExecutionStatus.FAILED, null, "${step.name}: ${step.error}", OffsetDateTime.now()) == 1) {
            events.publishEvent(RunEnded(id))
        }
    }

    private companion object {
        /**
         * FAILED counts as done for readiness, but taken() never lets it flow.
         */
        val FINISHED = setOf(StepStatus.COMPLETED, StepStatus.SKIPPED, StepStatus.FAILED)
        const val DEFAULT_WAIT_SECONDS = 60L
        const val DEFAULT_BACKOFF_SECONDS = 5
        const val MOST_ATTEMPTS = 10
        const val MOST_WAIT_SECONDS = 3600
    }
}
