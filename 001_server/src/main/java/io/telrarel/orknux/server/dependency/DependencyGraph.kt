package io.telrarel.orknux.server.dependency

import io.telrarel.orknux.connector.connection.McpServerService
import io.telrarel.orknux.connector.model.ModelService
import io.telrarel.orknux.server.action.WorkflowActionRepository
import io.telrarel.orknux.server.action.WorkflowFunctionRepository
import io.telrarel.orknux.server.agent.AgentRepository
import io.telrarel.orknux.server.agent.AgentToolRepository
import io.telrarel.orknux.server.agent.SkillCatalogRepository
import io.telrarel.orknux.server.condition.WorkflowConditionRepository
import io.telrarel.orknux.server.library.ScriptLibraryRepository
import io.telrarel.orknux.server.memory.MemoryCatalogRepository
import io.telrarel.orknux.server.obj.WorkflowObjectRepository
import io.telrarel.orknux.server.trigger.WorkflowTriggerRepository
import io.telrarel.orknux.server.variable.WorkspaceVariableRepository
import io.telrarel.orknux.server.workflow.WorkspaceWorkflowRepository
import org.springframework.data.domain.Pageable
import org.springframework.data.domain.Sort
import org.springframework.stereotype.Component

/**
 * Assembles the workspace-scoped [DependencyGraphView], using [ComponentDependants] as the single
 * "what references this?" lookup.
 */
@Component
class DependencyGraph(
    private val dependants: ComponentDependants,
    private val actions: WorkflowActionRepository,
    private val functions: WorkflowFunctionRepository,
    private val conditions: WorkflowConditionRepository,
    private val triggers: WorkflowTriggerRepository,
    private val objects: WorkflowObjectRepository,
    private val tools: AgentToolRepository,
    private val agents: AgentRepository,
    private val skillCatalogs: SkillCatalogRepository,
    private val memoryCatalogs: MemoryCatalogRepository,
    private val variables: WorkspaceVariableRepository,
    private val libraries: ScriptLibraryRepository,
    private val workflows: WorkspaceWorkflowRepository,
    private val models: ModelService,
    private val mcpServers: McpServerService,
) {

    fun of(workspaceId: Long): DependencyGraphView {
        // Insertion-ordered map and set keep the output in the order components were listed, and
        // the set drops repeated edges.
        val nodes = LinkedHashMap<String, DependencyGraphNode>()
        val edges = LinkedHashSet<DependencyGraphEdge>()

        // The workspace's own actions, conditions and triggers; reused below to collect the
        // functions they call.
        val workspaceActions = actions.findByWorkspaceId(workspaceId)
        val workspaceConditions = conditions.findByWorkspaceId(workspaceId)
        // Unpaged so every trigger is loaded, not only a first page.
        val workspaceTriggers = triggers.findByWorkspaceId(workspaceId, Pageable.unpaged()).content

        // Every component the workspace owns becomes a start node.
        val asked = mutableListOf<DependencyGraphNode>()
        // Every start node is collected before any arrows are drawn, so ofArrows finds start nodes
        // already present and only replaces them with a published row.
        workflows.findByWorkspaceId(workspaceId).forEach { wf ->
            asked += ofNode(nodes, DependencyKind.WORKFLOW, wf.workflow.id, wf.workflow.name)
        }
        agents.findByWorkspaceId(workspaceId, Sort.by("name")).forEach { agent ->
            asked += ofNode(nodes, DependencyKind.AGENT, agent.id, agent.name)
        }
        workspaceActions.forEach { action ->
            asked += ofNode(nodes, DependencyKind.ACTION, action.id, action.name)
        }
        workspaceConditions.forEach { condition ->
            asked += ofNode(nodes, DependencyKind.CONDITION, condition.id, condition.name)
        }
        workspaceTriggers.forEach { trigger ->
            asked += ofNode(nodes, DependencyKind.TRIGGER, trigger.id, trigger.name)
        }
        functions.findByWorkspaceId(workspaceId).forEach { fn ->
            asked += ofNode(nodes, DependencyKind.FUNCTION, fn.id, fn.name)
        }
        // Tools and objects are listed through their repositories, so one nothing depends on
        // still shows in the graph.
        tools.findByWorkspaceId(workspaceId, Pageable.unpaged()).content.forEach { tool ->
            asked += ofNode(nodes, DependencyKind.TOOL, tool.id, tool.name)
        }
        objects.findByWorkspaceId(workspaceId).forEach { obj ->
            asked += ofNode(nodes, DependencyKind.OBJECT, obj.id, obj.name)
        }
        // List every skill and memory catalog so each shows up in the graph, used or not.
        skillCatalogs.findByWorkspaceIdOrderByNameAsc(workspaceId).forEach { sc ->
            asked += ofNode(nodes, DependencyKind.SKILL_CATALOG, sc.id, sc.name)
        }
        memoryCatalogs.findByWorkspaceIdOrderByNameAsc(workspaceId).forEach { mg ->
            asked += ofNode(nodes, DependencyKind.MEMORY_CATALOG, mg.id, mg.name)
        }
        // Workspace variables show up even when nothing references them.
        variables.findByWorkspaceId(workspaceId).forEach { v ->
            asked += ofNode(nodes, DependencyKind.VARIABLE, v.id, v.name)
        }
        // Surface workspace MCP servers and LLM providers too — each floats as an orphan when
        // nothing uses it, and contributes the edges to whatever does.
        mcpServers.mcpServers(workspaceId).forEach { m ->
            asked += ofNode(nodes, DependencyKind.MCP_SERVER, m.id, m.name)
        }
        models.models(workspaceId).forEach { m ->
            asked += ofNode(nodes, DependencyKind.MODEL, m.id, m.name)
        }
        models.providers(workspaceId).forEach { p ->
            asked += ofNode(nodes, DependencyKind.MODEL_PROVIDER, p.id, p.name)
        }

        // Arrows from this workspace's dependants to each start node.
        asked.forEach { node -> ofArrows(workspaceId, nodes, edges, node, dependants.of(node.kind, node.id)) }

        // Functions called by the workspace's actions, conditions and trigger auth functions.
        val called = (workspaceActions.mapNotNull { it.functionId } +
            workspaceConditions.mapNotNull { it.functionId } +
            workspaceTriggers.mapNotNull { it.authFunctionId })
            .toSet()
        // The set removes duplicate ids before the lookup; an empty set yields no called functions
        // and skips this pass.
        val calledFunctions = functions.findAllById(called)
        // Called global functions join the graph when a dependant in this workspace calls them.
        calledFunctions.filter { it.workspaceId == null }.forEach { fn ->
            val ref = DependencyGraphNode(
                kind = DependencyKind.FUNCTION,
                id = requireNotNull(fn.id),
                name = fn.name,
            )
            // Global functions are not start nodes, so their callers are looked up here rather
            // than in the start-node pass above.
            val rows = dependants.callersOfFunction(ref.id)
            // A global function called only from other workspaces is left out entirely, neither
            // node nor arrows.
            if (rows.any { it.workspaceId == workspaceId }) {
                // putIfAbsent keeps a node already registered under the same key instead of
                // overwriting it with this bare reference.
                nodes.putIfAbsent(ref.key, ref)
                ofArrows(workspaceId, nodes, edges, ref, rows)
            }
        }
        // Libraries join the graph when a dependant in this workspace uses them.
        libraries.findAll().forEach { lib ->
            val ref = DependencyGraphNode(
                kind = DependencyKind.LIBRARY,
                id = requireNotNull(lib.id),
                name = lib.name,
            )
            val rows = dependants.of(DependencyKind.LIBRARY, ref.id)
            // Libraries are listed across all workspaces, so only those with at least one
            // dependant here join the graph.
            if (rows.any { it.workspaceId == workspaceId }) {
                nodes.putIfAbsent(ref.key, ref)
                ofArrows(workspaceId, nodes, edges, ref, rows)
            }
        }

        // A workspace that owns nothing and has no dependants on global functions or libraries
        // gives empty node and edge lists.
        return DependencyGraphView(nodes = nodes.values.toList(), edges = edges.toList())
    }

    /** Registers [id]/[name] as a node (dedup'd by key) and hands it back as a direct start point. */
    private fun ofNode(
        nodes: LinkedHashMap<String, DependencyGraphNode>,
        kind: DependencyKind,
        id: Long?,
        name: String,
    ): DependencyGraphNode {
        // Every listed component must already have an id; a null id fails here with
        // IllegalArgumentException instead of producing a node with no key.
        val node = DependencyGraphNode(kind, requireNotNull(id), name)
        // The first registration under a key is kept, so a component listed twice still yields one
        // node, and the returned node is still added to the start list.
        nodes.putIfAbsent(node.key, node)
        return node
    }

    /**
     * The workspace-owned rows among [rows] become nodes and arrows towards [target]; a row that
     * is the target itself gets no arrow.
     */
    private fun ofArrows(
        workspaceId: Long,
        nodes: LinkedHashMap<String, DependencyGraphNode>,
        edges: LinkedHashSet<DependencyGraphEdge>,
        target: DependencyGraphNode,
        rows: List<Dependant>,
    ) {
        // Rows owned by other workspaces are dropped here, so a shared target shows only this
        // workspace's callers and users.
        for (row in rows.filter { it.workspaceId == workspaceId }) {
            val node = DependencyGraphNode(
                kind = row.kind,
                id = row.id,
                name = row.name,
                published = row.published,
                section = row.section,
            )
            // A row can name a node already registered as a start node or by an earlier arrow; the
            // key decides sameness, so the later row replaces the stored node only when it is
            // published and the stored one is not, and otherwise the first registration wins.
            val sameNode = nodes[node.key]
            // Prefer a published registration over a draft one when a piece surfaces twice.
            if (sameNode == null || (node.published && !sameNode.published)) nodes[node.key] = node
            // A dependant that lists its own key as a dependant would draw a self-loop; it still
            // becomes a node but gets no edge.
            if (node.key != target.key) {
                edges += DependencyGraphEdge(from = node.key, to = target.key)
            }
        }
    }

}
