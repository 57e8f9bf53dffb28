package io.telrarel.orknux.server.workflow

import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.workflow.execution.ExecutionLogRepository
import io.telrarel.orknux.workflow.execution.ExecutionNotFoundException
import io.telrarel.orknux.workflow.execution.ExecutionService
import io.telrarel.orknux.workflow.execution.ExecutionStepRepository
import io.telrarel.orknux.workflow.execution.ExecutionTrigger
import io.telrarel.orknux.workflow.execution.GraphVersion
import io.telrarel.orknux.workflow.execution.StartExecutionInput
import io.telrarel.orknux.workflow.execution.WorkflowExecutionRepository
import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Sort
import org.springframework.data.repository.findByIdOrNull
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.graphql.data.method.annotation.SchemaMapping
import org.springframework.stereotype.Controller

/**
 * A workflow's runs over GraphQL: whoever sees the workspace starts a run (of the published graph,
 * or of the draft when asked), lists the runs, reads one with its steps and log, and stops one.
 */
@Controller
class WorkflowRunAPI(
    private val service: ExecutionService,
    private val executions: WorkflowExecutionRepository,
    private val steps: ExecutionStepRepository,
    private val lines: ExecutionLogRepository,
    private val access: WorkspaceAccess,
) {
    /**
     * Runs the published graph unless draft is true; a null draft counts as false.
     */
    @MutationMapping
    fun runWorkflow(@Argument workspaceId: Long, @Argument workflowId: Long, @Argument input: String?, @Argument draft: Boolean?): WorkflowRunView {
        access.requireVisible(workspaceId)
        val run = service.startExecution(
            StartExecutionInput(
                workspaceId = workspaceId,
                workflowId = workflowId,
                trigger = ExecutionTrigger.MANUAL,
                input = input,
                version = if (draft == true) GraphVersion.DRAFT else GraphVersion.PUBLISHED,
            ),
        )
        return WorkflowRunView(run.execution)
    }

    @QueryMapping
    fun workflowRuns(@Argument workspaceId: Long, @Argument workflowId: Long, @Argument page: Int?, @Argument size: Int?): List<WorkflowRunView> {
        access.requireVisible(workspaceId)
        // Newest runs first, 25 to a page unless size says otherwise.
        val asked = PageRequest.of(page ?: 0, size ?: DEFAULT_PAGE, Sort.by(Sort.Direction.DESC, "id"))
        return executions.findByWorkspaceIdAndWorkflowId(workspaceId, workflowId, asked).content.map(::WorkflowRunView)
    }

    @QueryMapping
    fun workflowRun(@Argument id: Long): WorkflowRunView = WorkflowRunView(held(id))

    /**
     * The run is read first, so an unknown or hidden run throws before a stop is requested. It is
     * read again afterwards, so the answer shows the state after the request.
     */
    @MutationMapping
    fun stopWorkflowRun(@Argument id: Long): WorkflowRunView {
        held(id)
        service.requestStop(id)
        return WorkflowRunView(held(id))
    }

    /**
     * Steps come in their run order.
     */
    @SchemaMapping(typeName = "WorkflowRun")
    fun steps(run: WorkflowRunView): List<WorkflowRunStepView> = steps.findByExecutionIdOrderByOrderAsc(run.id).map(::WorkflowRunStepView)

    /**
     * Log lines come in the order they were written, by id.
     */
    @SchemaMapping(typeName = "WorkflowRun")
    fun log(run: WorkflowRunView): List<WorkflowRunLogView> = lines.findByExecutionIdOrderByIdAsc(run.id).map(::WorkflowRunLogView)

    /**
     * An unknown id throws ExecutionNotFoundException before the workspace is checked.
     */
    private fun held(id: Long) = (executions.findByIdOrNull(id) ?: throw ExecutionNotFoundException(id)).also { access.requireVisible(it.workspaceId) }

    private companion object {
        const val DEFAULT_PAGE = 25
    }
}
