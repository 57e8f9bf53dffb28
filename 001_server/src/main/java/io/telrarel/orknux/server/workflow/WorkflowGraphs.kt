package io.telrarel.orknux.server.workflow

import io.telrarel.orknux.connector.model.DecisionOption
import io.telrarel.orknux.connector.model.DecisionQuestion
import org.springframework.stereotype.Component
import tools.jackson.databind.ObjectMapper

/**
 * A workflow's graph in the one form drafts, publications and runs share: a [WorkflowGraphInput]
 * of nodes and edges, kept as JSON where a publication or a run holds it.
 */
@Component
class WorkflowGraphs(
    private val nodes: WorkflowNodeRepository,
    private val edges: WorkflowEdgeRepository,
    private val publications: WorkflowPublicationRepository,
    private val mapper: ObjectMapper,
) {
    /** The draft as it is saved now. */
    fun draft(workflowId: Long): WorkflowGraphInput = WorkflowGraphInput(
        nodes = nodes.findByWorkflowId(workflowId).sortedBy { it.id }.map(::inputOf),
        edges = edges.findByWorkflowId(workflowId).sortedBy { it.id }.map { WorkflowEdgeInput(it.sourceKey, it.targetKey, it.branch, it.branchOption) },
    )

    /** The latest publication and its graph, or null when the workflow was never published. */
    fun published(workflowId: Long): Pair<WorkflowPublication, WorkflowGraphInput>? =
        publications.findFirstByWorkflowIdOrderByIdDesc(workflowId)?.let { it to read(it.graph) }

    /**
     * baseRevision and viewer are cleared before writing, so a stored graph never carries them.
     */
    fun write(graph: WorkflowGraphInput): String = mapper.writeValueAsString(graph.copy(baseRevision = null, viewer = null))

    fun read(json: String): WorkflowGraphInput = mapper.readValue(json, WorkflowGraphInput::class.java)

    /** The decision node's questions in the JSON form a step carries. */
    fun decisionSpecOf(node: WorkflowNodeInput): String? {
        // No questions means no spec (null), but an empty question list still writes one. Missing
        // option descriptions become empty strings.
        val questions = node.decisionQuestions ?: return null
        return DecisionSpec.write(
            DecisionSpec(
                questions = questions.map { q ->
                    DecisionQuestion(q.key, q.kind, q.instructions, q.options.orEmpty().map { DecisionOption(it.name, it.description.orEmpty()) })
                },
                branchQuestion = node.decisionBranchQuestion,
                threshold = node.decisionThreshold,
            ),
            mapper,
        )
    }

    /** The node keys in an order where every edge runs forward, or null when the edges close a cycle. */
    fun ordered(graph: WorkflowGraphInput): List<String>? {
        // Kahn's algorithm. Edges with an end outside the node keys count neither toward a node's
        // incoming total nor toward releasing it. For nodes a, b, c with edges a→b and b→c, the
        // counts are 0, 1, 1 and the order is a, b, c.
        val keys = graph.nodes.map { it.key }
        val into = keys.associateWith { key -> graph.edges.count { it.target == key && it.source in keys } }.toMutableMap()
        // The queue starts in the order of graph.nodes, so nodes that are ready together keep that
        // order.
        val ready = ArrayDeque(keys.filter { into[it] == 0 })
        val order = mutableListOf<String>()
        while (ready.isNotEmpty()) {
            val key = ready.removeFirst()
            order += key
            graph.edges.filter { it.source == key && it.target in keys }.forEach { edge ->
                into[edge.target] = into.getValue(edge.target) - 1
                if (into[edge.target] == 0) ready += edge.target
            }
        }
        // Nodes on or behind a cycle never reach zero. Adding b→a to the example leaves only
        // c's... no order past the cycle, so fewer keys than nodes means a cycle.
        return if (order.size == keys.size) order else null
    }

    /** What the editor shows on a graph: a cycle, edges to unknown nodes, nodes pointing at nothing. */
    fun problems(graph: WorkflowGraphInput): List<GraphProblem> = buildList {
        val keys = graph.nodes.map { it.key }.toSet()
        // A cycle is reported once, for the graph as a whole, with no node key.
        if (ordered(graph) == null) add(GraphProblem(GraphProblem.Severity.ERROR, null, "The edges close a cycle, so the workflow cannot run"))
        // There is one error per edge with an unknown end, and it is attached to the source key
        // even when the source is the unknown end.
        graph.edges.filter { it.source !in keys || it.target !in keys }.forEach {
            add(GraphProblem(GraphProblem.Severity.ERROR, it.source, "An edge joins ${it.source} to ${it.target}, and one of them is no node"))
        }
        graph.nodes.forEach { node ->
            val missing = when (node.kind) {
                NodeKind.ACTION -> node.actionId == null
                NodeKind.AGENT -> node.agentId == null
                NodeKind.CONDITION -> node.conditionId == null
                NodeKind.DECISION -> node.decisionModelId == null
                NodeKind.WORKFLOW -> node.calledWorkflowId == null
                NodeKind.TRIGGER -> node.triggerId == null
                NodeKind.OBJECT, NodeKind.IMAGE -> false
            }
            if (missing) add(GraphProblem(GraphProblem.Severity.WARNING, node.key, "${node.name} points at nothing yet, so it will be skipped"))
        }
    }

    /**
     * Questions are null exactly when the row has no spec, so passing the result back through
     * nodeOf writes no spec either.
     */
    fun inputOf(node: WorkflowNode): WorkflowNodeInput {
        val spec = DecisionSpec.read(node.decisionSpec, mapper)
        return WorkflowNodeInput(
            key = node.nodeKey, kind = node.kind, name = node.name, description = node.description,
            agentId = node.agentId, triggerId = node.triggerId, actionId = node.actionId, conditionId = node.conditionId,
            objectId = node.objectId, outputObjectId = node.outputObjectId, outputNodeKey = node.outputNodeKey,
            imageModelId = node.imageModelId, imageSize = node.imageSize, imageQuality = node.imageQuality, imageStyle = node.imageStyle,
            decisionModelId = node.decisionModelId,
            decisionQuestions = if (node.decisionSpec == null) null else spec.questions.map { q ->
                DecisionQuestionInput(q.key, q.kind, q.instructions, q.options.map { DecisionOptionInput(it.name, it.description) })
            },
            decisionBranchQuestion = spec.branchQuestion, decisionThreshold = spec.threshold,
            calledWorkflowId = node.calledWorkflowId, outputName = node.outputName, icon = node.icon,
            orientation = node.orientation, shape = node.shape,
            mappings = node.mappings.map { NodeMappingInput(it.name, it.expression, it.mode, it.sourceNodeKey) },
            yesLabel = node.yesLabel, noLabel = node.noLabel, fallbackEnabled = node.fallbackEnabled, streamOutput = node.streamOutput,
            retryAttempts = node.retryAttempts, retryBackoffSeconds = node.retryBackoffSeconds, retryMultiplier = node.retryMultiplier,
            retryMaxWaitSeconds = node.retryMaxWaitSeconds, retryJitter = node.retryJitter, retryBudgetSeconds = node.retryBudgetSeconds,
            repeatTimes = node.repeatTimes, timeoutSeconds = node.timeoutSeconds, enabled = node.enabled,
            x = node.positionX, y = node.positionY,
        )
    }

    /** A new draft node row for [node] in [workflowId]. */
    fun nodeOf(workflowId: Long, node: WorkflowNodeInput) = WorkflowNode(
        workflowId = workflowId, nodeKey = node.key, kind = node.kind, name = node.name, description = node.description,
        agentId = node.agentId, triggerId = node.triggerId, actionId = node.actionId, conditionId = node.conditionId,
        objectId = node.objectId, outputObjectId = node.outputObjectId, outputNodeKey = node.outputNodeKey,
        imageModelId = node.imageModelId, imageSize = node.imageSize, imageQuality = node.imageQuality, imageStyle = node.imageStyle,
        decisionModelId = node.decisionModelId, decisionSpec = decisionSpecOf(node),
        calledWorkflowId = node.calledWorkflowId, outputName = node.outputName, icon = node.icon,
        orientation = node.orientation, shape = node.shape,
        mappings = node.mappings.orEmpty().map { NodeMapping(it.name, it.expression, it.mode, it.sourceNodeKey) }.toMutableList(),
        yesLabel = node.yesLabel, noLabel = node.noLabel, fallbackEnabled = node.fallbackEnabled, streamOutput = node.streamOutput,
        retryAttempts = node.retryAttempts, retryBackoffSeconds = node.retryBackoffSeconds, retryMultiplier = node.retryMultiplier,
        retryMaxWaitSeconds = node.retryMaxWaitSeconds, retryJitter = node.retryJitter, retryBudgetSeconds = node.retryBudgetSeconds,
        repeatTimes = node.repeatTimes, timeoutSeconds = node.timeoutSeconds, enabled = node.enabled ?: true,
        positionX = node.x, positionY = node.y,
    )
}
