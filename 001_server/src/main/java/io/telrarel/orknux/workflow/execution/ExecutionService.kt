package io.telrarel.orknux.workflow.execution

import io.telrarel.orknux.server.workflow.WorkflowGraphInput
import io.telrarel.orknux.server.workflow.WorkflowGraphs
import io.telrarel.orknux.server.workflow.WorkflowNodeInput
import io.telrarel.orknux.server.workflow.WorkflowNotAssignedException
import io.telrarel.orknux.server.workflow.WorkflowRepository
import io.telrarel.orknux.server.workflow.WorkspaceWorkflowRepository
import org.springframework.context.ApplicationEventPublisher
import org.springframework.context.annotation.Lazy
import org.springframework.data.repository.findByIdOrNull
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Service
import tools.jackson.databind.ObjectMapper
import java.time.OffsetDateTime

/**
 * Starts and stops runs. A start checks that the workflow is the workspace's and that its graph
 * (the draft, or the latest publication) can run, fixes the graph on the run, writes a step for
 * every node, and hands the run to the [ExecutionEngine].
 */
@Service
class ExecutionService(
    private val executions: WorkflowExecutionRepository,
    private val steps: ExecutionStepRepository,
    private val workflows: WorkflowRepository,
    private val assignments: WorkspaceWorkflowRepository,
    private val graphs: WorkflowGraphs,
    @param:Lazy private val engine: ExecutionEngine,
    private val events: ApplicationEventPublisher,
    private val runLog: RunLogger,
    private val mapper: ObjectMapper,
) {
    fun execution(id: Long): WorkflowExecution? = executions.findByIdOrNull(id)

    /**
     * Every check runs before anything is saved, so a refused start leaves no run, step or log
     * line behind.
     */
    fun startExecution(input: StartExecutionInput): StartedExecution {
        // Checked before the workflow is looked up, so a workflow outside the workspace is refused
        // as not assigned even when it does not exist.
        if (!assignments.existsByWorkspaceIdAndWorkflowId(input.workspaceId, input.workflowId)) {
            throw WorkflowNotAssignedException(input.workspaceId, input.workflowId)
        }
        val workflow = workflows.findByIdOrNull(input.workflowId) ?: throw WorkflowNotFoundException(input.workflowId)
        // A draft run has no publication, so its publicationId stays null.
        val (publicationId, graph) = when (input.version) {
            GraphVersion.DRAFT -> null to graphs.draft(input.workflowId)
            GraphVersion.PUBLISHED -> graphs.published(input.workflowId)?.let { (publication, graph) -> publication.id to graph }
                ?: throw WorkflowNotPublishedException(input.workflowId)
        }
        if (graph.nodes.isEmpty()) throw WorkflowGraphEmptyException(input.workflowId)
        // Null when the graph has a cycle; otherwise the node keys in run order, which fixes each
        // step's order.
        val order = graphs.ordered(graph) ?: throw WorkflowGraphCyclicException(input.workflowId)
        // Null when not resuming; set, and checked, whenever resume is set.
        val earlier = input.resume?.let { resumable(it) }

        val run = executions.save(
            WorkflowExecution(
                workspaceId = input.workspaceId,
                workflowId = input.workflowId,
                workflowName = workflow.name,
                trigger = input.trigger,
                input = input.input,
                graph = graphs.write(graph),
                ranDraft = input.version == GraphVersion.DRAFT,
                publicationId = publicationId,
                parentExecutionId = input.parentExecutionId,
                startedFrom = input.startedFrom ?: input.resume?.executionId,
                startedBy = SecurityContextHolder.getContext().authentication?.name,
            ),
        )
        // Set by the save through the identity column.
        val runId = requireNotNull(run.id)
        val byKey = graph.nodes.associateBy { it.key }
        // Only nodes upstream of the resume node may carry over; nodes on other paths run again.
        // Empty when not resuming.
        val upstream = input.resume?.let { upstreamOf(graph, it.nodeKey) }.orEmpty()
        order.forEachIndexed { index, key ->
            val step = stepOf(runId, index, byKey.getValue(key))
            val resume = input.resume
            // Both are checked so they can be used as non-null; earlier is never null while resume
            // is set.
            if (resume != null && earlier != null) carriedOver(step, resume, earlier, key, upstream)
            steps.save(step)
        }
        runLog.write(runId, null, LogLevel.INFO, "Run #$runId of ${workflow.name} started (${input.trigger}, ${input.version})")
        // carriedOn is true only when an output was handed in for the resume node.
        events.publishEvent(RunStarted(runId, input.resume?.output != null, input.resume?.nodeKey))
        // Woken only after every step is saved, so the engine finds the whole run.
        engine.wake(runId)
        return StartedExecution(runId, run)
    }

    /** Stops a running run; a run already ended stays as it ended. */
    fun requestStop(id: Long) {
        executions.findByIdOrNull(id) ?: throw ExecutionNotFoundException(id)
        // The warning and RunEnded follow only when the update touched the run; otherwise nothing
        // is written.
        if (executions.end(id, ExecutionStatus.STOPPED, null, "Stopped", OffsetDateTime.now()) == 1) {
            runLog.write(id, null, LogLevel.WARN, "Run #$id was stopped")
            events.publishEvent(RunEnded(id))
        }
    }

    /** The earlier run's steps by node key, once it is checked it may be carried on from [resume]. */
    private fun resumable(resume: ResumePoint): Map<String, ExecutionStep> {
        val earlier = executions.findByIdOrNull(resume.executionId) ?: throw ExecutionNotFoundException(resume.executionId)
        // On a duplicate node key the later step wins.
        val steps = steps.findByExecutionIdOrderByOrderAsc(resume.executionId).associateBy { it.nodeKey }
        val at = steps[resume.nodeKey] ?: throw StepNotInExecutionException(resume.executionId, resume.nodeKey)
        // A step parked waiting for an answer may be carried on while its run still waits on it.
        if (earlier.status == ExecutionStatus.RUNNING && at.status != StepStatus.WAITING) throw ExecutionStillRunningException(resume.executionId)
        return steps
    }

    /**
     * The resume node takes the handed-in output, or runs again when none is handed in; the nodes
     * before it keep what they gave in the earlier run.
     */
    private fun carriedOver(step: ExecutionStep, resume: ResumePoint, earlier: Map<String, ExecutionStep>, key: String, upstream: Set<String>) {
        // A node added since the earlier run has no step there and stays as stepOf made it.
        val was = earlier[key] ?: return
        if (key == resume.nodeKey) {
            // With no output the resume node stays as made, PENDING or SKIPPED, and runs again.
            val output = resume.output ?: return
            step.status = StepStatus.COMPLETED
            step.input = was.input
            step.output = output
            step.finishedAt = OffsetDateTime.now()
        } else if (key in upstream && was.status in FINISHED) {
            step.status = was.status
            step.input = was.input
            step.output = was.output
            step.branch = was.branch
            step.branchKey = was.branchKey
            step.bypassed = was.bypassed
            step.finishedAt = was.finishedAt
        }
    }

    /**
     * Walks edges backwards, breadth-first. For edges a→b, b→c and a→c, from c it finds {b, a};
     * found.add stops a node being queued twice. The start key is not in the result.
     */
    private fun upstreamOf(graph: WorkflowGraphInput, key: String): Set<String> {
        val found = mutableSetOf<String>()
        val open = ArrayDeque(listOf(key))
        while (open.isNotEmpty()) {
            val at = open.removeFirst()
            graph.edges.filter { it.target == at && found.add(it.source) }.forEach { open += it.source }
        }
        return found
    }

    private fun stepOf(executionId: Long, order: Int, node: WorkflowNodeInput) = ExecutionStep(
        executionId = executionId,
        nodeKey = node.key,
        name = node.name,
        kind = node.kind,
        order = order,
        // A node switched off is skipped; what it was handed flows on past it.
        status = if (node.enabled == false) StepStatus.SKIPPED else StepStatus.PENDING,
        outputName = node.outputName,
        outputObjectId = node.outputObjectId,
        agentId = node.agentId,
        actionId = node.actionId,
        conditionId = node.conditionId,
        objectId = node.objectId,
        triggerId = node.triggerId,
        calledWorkflowId = node.calledWorkflowId,
        decisionModelId = node.decisionModelId,
        imageModelId = node.imageModelId,
        imageSize = node.imageSize,
        imageQuality = node.imageQuality,
        imageStyle = node.imageStyle,
        decisionSpec = graphs.decisionSpecOf(node),
        mappings = node.mappings?.let { mapper.writeValueAsString(it) },
        yesLabel = node.yesLabel,
        noLabel = node.noLabel,
        streamOutput = node.streamOutput,
        retryAttempts = node.retryAttempts,
        retryBackoffSeconds = node.retryBackoffSeconds,
        retryMultiplier = node.retryMultiplier,
        retryMaxWaitSeconds = node.retryMaxWaitSeconds,
        retryJitter = node.retryJitter,
        retryBudgetSeconds = node.retryBudgetSeconds,
        repeatTimes = node.repeatTimes,
        timeoutSeconds = node.timeoutSeconds,
    )

    private companion object {
        // Step outcomes that may be carried into a new run.
        val FINISHED = setOf(StepStatus.COMPLETED, StepStatus.SKIPPED)
    }
}
