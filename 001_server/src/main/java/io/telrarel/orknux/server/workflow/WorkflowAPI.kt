package io.telrarel.orknux.server.workflow

import io.telrarel.orknux.server.recyclebin.RecycleBin
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import io.telrarel.orknux.workflow.execution.WorkflowExecutionRepository
import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Sort
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.stereotype.Controller
import org.springframework.data.repository.findByIdOrNull
import org.springframework.transaction.annotation.Transactional
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor

/**
 * A workspace's workflows over GraphQL: whoever sees the workspace lists them, whoever administers
 * it creates and renames them. A new workflow is a draft assigned to the workspace that made it.
 */
@Controller
class WorkflowAPI(
    private val workflows: WorkflowRepository,
    private val assignments: WorkspaceWorkflowRepository,
    private val executions: WorkflowExecutionRepository,
    private val access: WorkspaceAccess,
    private val audit: WorkspaceAuditRecorder,
    private val recycleBin: RecycleBin,
    private val nodes: WorkflowNodeRepository,
    private val edges: WorkflowEdgeRepository,
) {
    @QueryMapping
    fun workspaceWorkflows(@Argument workspaceId: Long, @Argument page: Int?, @Argument size: Int?, @Argument order: WorkflowOrder?): WorkspaceWorkflowPage {
        // Visibility is checked before anything is read, so a caller who cannot see the workspace
        // learns nothing of its workflows.
        access.requireVisible(workspaceId)
        // No order means by name, ascending; last run and enabled sort descending, so the latest
        // runs and the enabled workflows come first.
        val sort = when (order ?: WorkflowOrder.NAME) {
            WorkflowOrder.NAME -> Sort.by("workflow.name")
            WorkflowOrder.DESCRIPTION -> Sort.by("workflow.description")
            WorkflowOrder.LAST_RUN -> Sort.by(Sort.Direction.DESC, "lastRunAt")
            WorkflowOrder.ENABLED -> Sort.by(Sort.Direction.DESC, "enabled")
        }
        // Page numbers start at 0, so with no page or size this is the first 50 assignments. The
        // sort keys are paths on the assignment, for example workflow.name through its workflow.
        val found = assignments.findByWorkspaceId(workspaceId, PageRequest.of(page ?: 0, size ?: DEFAULT_PAGE, sort))
        return WorkspaceWorkflowPage(found) { lastRunOf(it) to "" }
    }

    /**
     * The name is trimmed and checked before anything is saved, so a blank or taken name leaves
     * nothing behind.
     */
    @MutationMapping
    @Transactional
    fun createWorkflow(@Argument input: CreateWorkflowInput): WorkspaceWorkflowView {
        access.requireAdministers(input.workspaceId)
        // With a null workflow id, any workflow of the workspace holding this name refuses it.
        val name = nameOf(input.workspaceId, input.name, null)
        // A description that is blank after trimming is stored as null.
        val workflow = workflows.save(Workflow(name = name, description = input.description?.trim()?.ifEmpty { null }))
        // The assignment is saved after the workflow, so it holds the saved workflow and its id.
        val assignment = assignments.save(WorkspaceWorkflow(workspaceId = input.workspaceId, workflow = workflow))
        audit.record(input.workspaceId, WorkspaceAuditCategory.WORKFLOW, "Workflow $name created")
        return WorkspaceWorkflowView(assignment)
    }

    @MutationMapping
    @Transactional
    fun updateWorkflow(@Argument workspaceId: Long, @Argument workflowId: Long, @Argument input: UpdateWorkflowInput): WorkspaceWorkflowView {
        access.requireAdministers(workspaceId)
        // A workflow is reached only through its assignment to this workspace; any other pair
        // throws WorkflowNotAssignedException.
        val assignment = assignments.findByWorkspaceIdAndWorkflowId(workspaceId, workflowId) ?: throw WorkflowNotAssignedException(workspaceId, workflowId)
        // The old name is kept before renaming, so the audit line names both the old and the new
        // name.
        val was = assignment.workflow.name
        // Passing the workflow's own id lets it keep its current name.
        assignment.workflow.name = nameOf(workspaceId, input.name, workflowId)
        assignment.workflow.description = input.description
        workflows.save(assignment.workflow)
        audit.record(workspaceId, WorkspaceAuditCategory.WORKFLOW, "Workflow $was updated as ${assignment.workflow.name}")
        return WorkspaceWorkflowView(assignment, lastRunOf(assignment))
    }

    /** Takes the workflow out of the workspace into its recycle bin; the definition goes when the bin lets go of it. */
    @MutationMapping
    @Transactional
    fun deleteWorkflow(@Argument workspaceId: Long, @Argument workflowId: Long): Boolean {
        access.requireAdministers(workspaceId)
        val assignment = assignments.findByWorkspaceIdAndWorkflowId(workspaceId, workflowId) ?: throw WorkflowNotAssignedException(workspaceId, workflowId)
        recycleBin.bin(assignment)
        assignments.delete(assignment)
        audit.record(workspaceId, WorkspaceAuditCategory.WORKFLOW, "Workflow ${assignment.workflow.name} removed")
        return true
    }

    /** Copies the workflow an assignment holds, its nodes and edges, as a new workflow of the same workspace named [name], else the first free of "<name> (copy)", "<name> (copy 2)", ... */
    @Transactional
    fun duplicateWorkflow(assignmentId: Long, name: String?): WorkspaceWorkflowView {
        // An unknown assignment id throws WorkflowNotFoundException, carrying the assignment id.
        val source = assignments.findByIdOrNull(assignmentId) ?: throw WorkflowNotFoundException(assignmentId)
        val from = requireNotNull(source.workflow.id)
        // If "Intake" and "Intake (copy)" are taken, the copy is named "Intake (copy 2)". A given
        // name is used as asked, and nameOf still refuses it when it is blank or taken.
        val copy = name ?: generateSequence(1) { it + 1 }
            .map { if (it == 1) "${source.workflow.name} (copy)" else "${source.workflow.name} (copy $it)" }
            .first { !assignments.existsByWorkspaceIdAndWorkflowName(source.workspaceId, it) }
        val workflow = workflows.save(Workflow(name = nameOf(source.workspaceId, copy, null), description = source.workflow.description))
        val to = requireNotNull(workflow.id)
        // Each node is rebuilt through WorkflowNode's primary constructor. Every parameter but id
        // is filled from the source property of the same name, so a field added to WorkflowNode is
        // copied with no change here. Leaving out id makes a new row.
        val made = WorkflowNode::class.primaryConstructor!!
        val held = WorkflowNode::class.memberProperties.associateBy { it.name }
        // mappings gets its own list, so the copy does not share the source's element collection.
        nodes.findByWorkflowId(from).forEach { node ->
            nodes.save(made.callBy(made.parameters.filter { it.name != "id" }.associateWith { p ->
                when (p.name) { "workflowId" -> to; "mappings" -> node.mappings.toMutableList(); else -> held.getValue(p.name!!).get(node) }
            }))
        }
        // Node keys are copied unchanged, so edges that name nodes by key still join the same
        // nodes in the copy.
        edges.findByWorkflowId(from).forEach { edges.save(it.copyInto(to)) }
        return WorkspaceWorkflowView(assignments.save(WorkspaceWorkflow(workspaceId = source.workspaceId, workflow = workflow)))
    }

    /**
     * Null when the workflow never ran in this workspace; otherwise its most recently started run.
     */
    private fun lastRunOf(assignment: WorkspaceWorkflow): LastRunView? =
        executions.findFirstByWorkspaceIdAndWorkflowIdOrderByStartedAtDesc(assignment.workspaceId, requireNotNull(assignment.workflow.id))?.let {
            LastRunView(requireNotNull(it.id), it.status.name, it.startedAt.toString(), it.finishedAt?.toString())
        }

    /**
     * Trims [asked] and refuses it when it is blank or held by another workflow of the workspace.
     * [workflowId] is the workflow being renamed, or null for a new one. For example, renaming
     * workflow 7 to its own name passes, while a name held by workflow 8 throws.
     */
    private fun nameOf(workspaceId: Long, asked: String, workflowId: Long?): String {
        val name = asked.trim()
        if (name.isEmpty()) throw WorkflowNameInvalidException()
        val holder = assignments.findByWorkspaceIdAndWorkflowName(workspaceId, name)
        if (holder != null && holder.workflow.id != workflowId) throw WorkflowNameTakenException(name)
        return name
    }

    private companion object {
        const val DEFAULT_PAGE = 50
    }
}
