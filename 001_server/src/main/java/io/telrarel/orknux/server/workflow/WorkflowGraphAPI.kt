/*
 * Serves a workflow's graph over GraphQL and is its only writer in this controller. Each entry
 * point first checks workspace access, then resolves the workspace–workflow assignment, so a
 * workflow outside the workspace is never reached. A save validates the drawn graph, then replaces
 * every node and edge row, bumps the revision back to draft, audits and announces it. Publishing
 * and restoring both go through `published`, which stores the graph string, marks the workflow
 * published and audits it. Reads rebuild the view from `graphs.draft`, so they reflect stored
 * rows, not the caller's input.
 */
package io.telrarel.orknux.server.workflow

import io.telrarel.orknux.server.revision.ComponentRevisionRecorder
import io.telrarel.orknux.server.agent.WorkspaceChatModels
import io.telrarel.orknux.server.trigger.WorkflowTriggerRepository
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.workflow.live.WorkflowGraphSaved
import io.telrarel.orknux.server.workflow.live.WorkflowRoom
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import io.telrarel.orknux.workflow.execution.WorkflowGraphCyclicException
import org.springframework.context.ApplicationEventPublisher
import org.springframework.data.domain.PageRequest
import org.springframework.data.repository.findByIdOrNull
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Controller
import org.springframework.transaction.annotation.Transactional

// A referenceable name: a letter or underscore, then letters, digits or underscores.
private val REFERENCEABLE = Regex("[A-Za-z_][A-Za-z0-9_]*")

// How many publications are fetched when the caller names no count.
private const val DEFAULT_PUBLICATIONS = 25

// The ceiling a caller may ask for.
private const val MOST_PUBLICATIONS = 200

// Bounds a retry policy must stay within.
private const val MIN_ATTEMPTS = 1
private const val MAX_ATTEMPTS = 10
private const val MAX_BACKOFF_SECONDS = 3600
private const val MIN_MULTIPLIER = 1.0
private const val MAX_MULTIPLIER = 10.0
private const val NO_JITTER = 0.0
private const val FULL_JITTER = 1.0
/**
 * 24 × 3600 = 86,400 seconds, so a retry budget may span up to one day.
 */
private const val MAX_BUDGET_SECONDS = 24 * 3600

// Longest branch option an edge may carry.
private const val MAX_OPTION_LENGTH = 64

private const val NOUL_TRUE = "true"
private const val NOUL_FALSE = "false"

/**
 * A decision question may not take this key; `check` rejects it alongside malformed keys.
 */
const val DECISION_STATE = "state"

/**
 * A workflow's graph over GraphQL: read by whoever sees the workspace; saved whole (checked against
 * the revision it was drawn on, which puts the workflow back into draft) and published by whoever
 * administers it. A publication is the graph as it stood, which published runs follow.
 */
@Controller
class WorkflowGraphAPI(
    private val workflows: WorkflowRepository,
    private val assignments: WorkspaceWorkflowRepository,
    private val nodes: WorkflowNodeRepository,
    private val edges: WorkflowEdgeRepository,
    private val publications: WorkflowPublicationRepository,
    private val graphs: WorkflowGraphs,
    private val access: WorkspaceAccess,
    private val audit: WorkspaceAuditRecorder,
    private val events: ApplicationEventPublisher,
    private val room: WorkflowRoom,
    private val revisions: ComponentRevisionRecorder,
    private val triggers: WorkflowTriggerRepository,
    private val chatModels: WorkspaceChatModels,
) {
    /**
     * Needs only visibility, unlike the three mutations, which need administration.
     */
    @QueryMapping
    fun workflowGraph(@Argument workspaceId: Long, @Argument workflowId: Long): WorkflowGraphView {
        access.requireVisible(workspaceId)
        return viewOf(assigned(workspaceId, workflowId))
    }

    @MutationMapping
    @Transactional
    fun saveWorkflowGraph(@Argument workspaceId: Long, @Argument workflowId: Long, @Argument graph: WorkflowGraphInput): WorkflowGraphView {
        access.requireAdministers(workspaceId)
        val assignment = assigned(workspaceId, workflowId)
        val base = graph.baseRevision
        // Optimistic check: a graph drawn on revision 5, saved after another save moved the
        // workflow to 6, fails here. A null base skips the check entirely.
        if (base != null && base.toLong() != assignment.workflow.graphRevision) throw WorkflowGraphMovedException()
        // Validation runs before any rows are deleted, so a rejected graph throws while the stored
        // graph is still untouched.
        check(workspaceId, workflowId, graph)
        // Nodes are deleted as loaded entities and edges by a workflow-id query; the flush then
        // pushes these deletions to the database before the new rows are saved.
        nodes.deleteAll(nodes.findByWorkflowId(workflowId))
        edges.deleteByWorkflowId(workflowId)
        nodes.flush()
        graph.nodes.forEach { nodes.save(graphs.nodeOf(workflowId, it)) }
        graph.edges.forEach { edges.save(WorkflowEdge(workflowId = workflowId, sourceKey = it.source, targetKey = it.target, branch = it.branch, branchOption = it.option)) }
        // Every save, even of a published workflow, sets it back to DRAFT with a new revision.
        workflows.bumpRevision(workflowId, WorkflowStatus.DRAFT)
        // Re-read after the bump so `saved` carries the revision the event and the view report.
        val saved = requireNotNull(workflows.findByIdOrNull(workflowId))
        // An editor saves as it goes: a viewer's saves are audited once, at its first.
        if (graph.viewer == null || room.firstSave(workflowId, graph.viewer)) {
            audit.record(workspaceId, WorkspaceAuditCategory.WORKFLOW, "Workflow ${saved.name} saved")
        }
        // Carries the new revision and the viewer, or null, plus the acting user.
        events.publishEvent(WorkflowGraphSaved(workflowId, saved.graphRevision, graph.viewer, currentUser()))
        return viewOf(assignment, saved)
    }

    @MutationMapping
    @Transactional
    fun publishWorkflow(@Argument workspaceId: Long, @Argument workflowId: Long): WorkflowGraphView {
        access.requireAdministers(workspaceId)
        val assignment = assigned(workspaceId, workflowId)
        // Publishing takes the stored draft, not any input, so unsaved edits are not published.
        val graph = graphs.draft(workflowId)
        if (graph.nodes.isEmpty()) throw WorkflowGraphEmptyException()
        // `ordered` yields null for a cyclic graph; its result is used only as this check and then
        // discarded.
        graphs.ordered(graph) ?: throw WorkflowGraphCyclicException(workflowId)
        published(workspaceId, assignment, graphs.write(graph))
        return viewOf(assignment)
    }

    /** Publishes the workflow's earlier publication [publicationId] again, as its newest. */
    @MutationMapping
    @Transactional
    fun restoreWorkflowPublication(@Argument workspaceId: Long, @Argument workflowId: Long, @Argument publicationId: Long): WorkflowPublicationView {
        access.requireAdministers(workspaceId)
        val assignment = assigned(workspaceId, workflowId)
        // A publication belonging to another workflow is treated as not found.
        val earlier = publications.findByIdOrNull(publicationId)?.takeIf { it.workflowId == workflowId } ?: throw WorkflowPublicationNotFoundException()
        // The restored graph is stored as a new publication, with `publicationId` recorded as its
        // source.
        return WorkflowPublicationView(published(workspaceId, assignment, earlier.graph, publicationId))
    }

    /**
     * Shared by publish and restore: records the publication under the current user, sets status
     * to PUBLISHED, saves and audits.
     */
    private fun published(workspaceId: Long, assignment: WorkspaceWorkflow, graph: String, restoredFrom: Long? = null): WorkflowPublication {
        val publication = revisions.published(requireNotNull(assignment.workflow.id), graph, currentUser(), restoredFrom)
        assignment.workflow.status = WorkflowStatus.PUBLISHED
        workflows.save(assignment.workflow)
        audit.record(workspaceId, WorkspaceAuditCategory.WORKFLOW, "Workflow ${assignment.workflow.name} published")
        return publication
    }

    /** The workflow's publications, newest first. */
    @QueryMapping
    fun workflowPublications(@Argument workspaceId: Long, @Argument workflowId: Long, @Argument count: Int?): List<WorkflowPublicationView> {
        access.requireVisible(workspaceId)
        assigned(workspaceId, workflowId)
        // A missing count gives 25; 0 is raised to 1 and 500 is cut to 200.
        val asked = (count ?: DEFAULT_PUBLICATIONS).coerceIn(1, MOST_PUBLICATIONS)
        // Only the first page is read; descending id is what makes it newest first.
        return publications.findByWorkflowIdOrderByIdDesc(workflowId, PageRequest.of(0, asked)).map(::WorkflowPublicationView)
    }

    /**
     * Each entry point calls this, so a workflow not assigned to the workspace fails with
     * WorkflowNotAssignedException even when it exists.
     */
    private fun assigned(workspaceId: Long, workflowId: Long): WorkspaceWorkflow =
        assignments.findByWorkspaceIdAndWorkflowId(workspaceId, workflowId) ?: throw WorkflowNotAssignedException(workspaceId, workflowId)

    /**
     * `workflow` defaults to the assignment's copy; save passes the re-read entity so name, status
     * and revision are current. Nodes and edges always come from `graphs.draft`.
     */
    private fun viewOf(assignment: WorkspaceWorkflow, workflow: Workflow = assignment.workflow): WorkflowGraphView {
        val workflowId = requireNotNull(workflow.id)
        val graph = graphs.draft(workflowId)
        return WorkflowGraphView(
            workflowId = workflowId,
            name = workflow.name,
            description = workflow.description,
            status = workflow.status,
            enabled = assignment.enabled,
            assignmentId = assignment.id,
            nodes = graph.nodes.map(::WorkflowNodeView),
            edges = graph.edges.map { WorkflowEdgeView(it.source, it.target, it.branch, it.option) },
            problems = graphs.problems(graph),
            revision = workflow.graphRevision,
        )
    }

    /** The rules a drawn graph must keep before it is saved. */
    private fun check(workspaceId: Long, workflowId: Long, graph: WorkflowGraphInput) {
        // One set both rejects duplicate node keys and later tells edges which keys exist.
        val keys = mutableSetOf<String>()
        graph.nodes.forEach { node ->
            if (!REFERENCEABLE.matches(node.key) || !keys.add(node.key)) throw GraphInvalidException("${node.key} cannot key a node: keys are unique names of letters, digits and underscores")
            // A workflow node with no called workflow is not checked; one calling its own
            // workflow, or one not assigned to this workspace, is rejected.
            if (node.kind == NodeKind.WORKFLOW) node.calledWorkflowId?.let { called ->
                if (called == workflowId) throw WorkflowCallsItselfException(node.name)
                if (!assignments.existsByWorkspaceIdAndWorkflowId(workspaceId, called)) throw CalledWorkflowNotInWorkspaceException(called)
            }
            // `usable` returning null means the model cannot be used in this workspace.
            if (node.kind == NodeKind.DECISION) node.decisionModelId?.let { chatModels.usable(workspaceId, it) ?: throw DecisionModelNotInWorkspaceException(it) }
            // The trigger must exist and belong to this workspace; either failure throws the same
            // exception.
            if (node.kind == NodeKind.TRIGGER) node.triggerId?.let { id ->
                triggers.findByIdOrNull(id)?.takeIf { it.workspaceId == workspaceId } ?: throw TriggerNotInCatalogueException(id)
            }
            // Each retry bound is inclusive and only checked when set: 1 and 10 attempts pass, 0
            // and 11 fail.
            node.retryAttempts?.let { if (it !in MIN_ATTEMPTS..MAX_ATTEMPTS) throw GraphInvalidException("${node.name} may be tried $MIN_ATTEMPTS to $MAX_ATTEMPTS times") }
            node.retryBackoffSeconds?.let { if (it !in 0..MAX_BACKOFF_SECONDS) throw GraphInvalidException("${node.name} waits 0 to $MAX_BACKOFF_SECONDS seconds between tries") }
            node.retryMultiplier?.let { if (it !in MIN_MULTIPLIER..MAX_MULTIPLIER) throw GraphInvalidException("${node.name}'s backoff multiplier is $MIN_MULTIPLIER to $MAX_MULTIPLIER") }
            node.retryJitter?.let { if (it !in NO_JITTER..FULL_JITTER) throw GraphInvalidException("${node.name}'s jitter is $NO_JITTER to $FULL_JITTER") }
            node.retryBudgetSeconds?.let { if (it !in 0..MAX_BUDGET_SECONDS) throw GraphInvalidException("${node.name}'s retry budget is 0 to $MAX_BUDGET_SECONDS seconds") }
            // Question keys need only be unique within one node; two nodes may reuse a key.
            val questionKeys = mutableSetOf<String>()
            node.decisionQuestions.orEmpty().forEach { question ->
                if (!REFERENCEABLE.matches(question.key) || question.key == DECISION_STATE) throw DecisionQuestionKeyInvalidException(question.key)
                if (!questionKeys.add(question.key)) throw DecisionQuestionKeyTakenException(question.key)
                question.options.orEmpty().forEach { if (it.name.length > MAX_OPTION_LENGTH) throw DecisionOptionTooLongException(it.name, MAX_OPTION_LENGTH) }
            }
        }
        // Edges are checked after every node key is collected, so an edge to a node listed later
        // still passes.
        graph.edges.forEach { edge ->
            if (edge.source !in keys || edge.target !in keys) throw GraphInvalidException("An edge joins ${edge.source} to ${edge.target}, and one of them is no node")
            // The same 64-character limit applies to edge options and question option names.
            edge.option?.let { if (it.length > MAX_OPTION_LENGTH) throw DecisionOptionTooLongException(it, MAX_OPTION_LENGTH) }
        }
    }

    /**
     * With no authentication in the security context, actions are attributed to "system".
     */
    private fun currentUser(): String = SecurityContextHolder.getContext().authentication?.name ?: "system"
}
