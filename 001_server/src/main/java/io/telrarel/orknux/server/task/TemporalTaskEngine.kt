package io.telrarel.orknux.server.task

import io.temporal.api.enums.v1.WorkflowExecutionStatus
import io.temporal.api.workflowservice.v1.DescribeWorkflowExecutionRequest
import io.temporal.api.common.v1.WorkflowExecution
import io.temporal.client.WorkflowClient
import io.temporal.client.WorkflowClientOptions
import io.temporal.client.WorkflowExecutionAlreadyStarted
import io.temporal.client.WorkflowOptions
import io.temporal.serviceclient.WorkflowServiceStubs
import io.temporal.serviceclient.WorkflowServiceStubsOptions
import io.temporal.worker.WorkerFactory
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.context.SmartLifecycle
import org.springframework.stereotype.Service

/**
 * Runs tasks as Temporal workflows: a worker on [queue] hosts [TaskWorkflowImpl] and
 * [TaskActivities], and each task is the workflow `task-<id>`.
 */
@Service
@ConditionalOnProperty(name = ["orknux.temporal.enabled"], havingValue = "true", matchIfMissing = true)
class TemporalTaskEngine(
    private val activities: TaskActivities,
    @Value("\${orknux.temporal.target:127.0.0.1:7233}") private val target: String,
    @Value("\${orknux.temporal.namespace:default}") private val namespace: String,
    @Value("\${orknux.temporal.task-queue:orknux-tasks}") private val queue: String,
) : TaskEngine, SmartLifecycle {

    private val log = LoggerFactory.getLogger(javaClass)

    /**
     * Made on first use, through client, which start() touches first.
     */
    private val stubs: WorkflowServiceStubs by lazy {
        WorkflowServiceStubs.newServiceStubs(WorkflowServiceStubsOptions.newBuilder().setTarget(target).build())
    }
    private val client: WorkflowClient by lazy {
        WorkflowClient.newInstance(stubs, WorkflowClientOptions.newBuilder().setNamespace(namespace).build())
    }
    private var factory: WorkerFactory? = null

    /**
     * Volatile because isRunning may be read on a thread other than the one that ran start or
     * stop.
     */
    @Volatile
    private var running = false

    /**
     * Starts with the application context: one worker on queue hosts the workflow and the
     * activities.
     */
    override fun start() {
        val made = WorkerFactory.newInstance(client)
        val worker = made.newWorker(queue)
        worker.registerWorkflowImplementationTypes(TaskWorkflowImpl::class.java)
        worker.registerActivitiesImplementations(activities)
        made.start()
        // Kept so that stop can shut the worker down. It is cleared after, so a second stop does
        // nothing.
        factory = made
        running = true
        log.info("Tasks run on Temporal at {} (namespace {}, queue {})", target, namespace, queue)
    }

    override fun stop() {
        running = false
        factory?.shutdown()
        factory = null
    }

    override fun isRunning() = running

    /**
     * Task 42 always maps to workflow "task-42", so starting it again while one runs raises
     * WorkflowExecutionAlreadyStarted. That exception is swallowed, which makes begin safe to
     * repeat.
     */
    override fun begin(taskId: Long) {
        val workflow = client.newWorkflowStub(
            TaskWorkflow::class.java,
            WorkflowOptions.newBuilder().setWorkflowId(idOf(taskId)).setTaskQueue(queue).build(),
        )
        try {
            WorkflowClient.start(workflow::run, TaskPlan(taskId))
        } catch (started: WorkflowExecutionAlreadyStarted) {
            log.debug("Task {} runs already", taskId)
        }
    }

    /**
     * A failed signal is only logged: for example, no such workflow, or Temporal cannot be
     * reached. A parked task still takes its turn when its delay ends.
     */
    override fun nudge(taskId: Long) {
        runCatching { client.newWorkflowStub(TaskWorkflow::class.java, idOf(taskId)).nudge() }
            .onFailure { log.info("Task {} could not be nudged: {}", taskId, it.message) }
    }

    override fun recover(taskId: Long): Boolean {
        // If describing the workflow fails for any reason, for example it is unknown or Temporal
        // cannot be reached, the status is null and the task is begun.
        val status = runCatching {
            stubs.blockingStub().describeWorkflowExecution(
                DescribeWorkflowExecutionRequest.newBuilder()
                    .setNamespace(namespace)
                    .setExecution(WorkflowExecution.newBuilder().setWorkflowId(idOf(taskId)))
                    .build(),
            ).workflowExecutionInfo.status
        }.getOrNull()
        // Only a running workflow is left alone. Any other status, null included, leads to begin,
        // and an exception from begin reaches the caller.
        if (status == WorkflowExecutionStatus.WORKFLOW_EXECUTION_STATUS_RUNNING) return false
        begin(taskId)
        return true
    }

    /**
     * Task 42 becomes "task-42". The same id is used to start, signal and describe a task's
     * workflow.
     */
    private fun idOf(taskId: Long) = "task-$taskId"
}
