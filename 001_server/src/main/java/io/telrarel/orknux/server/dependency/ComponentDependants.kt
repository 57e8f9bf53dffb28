package io.telrarel.orknux.server.dependency

import io.telrarel.orknux.connector.connection.McpServerService
import io.telrarel.orknux.connector.model.ModelService
import io.telrarel.orknux.server.action.WorkflowActionRepository
import io.telrarel.orknux.server.action.WorkflowFunctionRepository
import io.telrarel.orknux.server.agent.Agent
import io.telrarel.orknux.server.agent.AgentRepository
import io.telrarel.orknux.server.agent.AgentToolRepository
import io.telrarel.orknux.server.agent.SkillCatalogRepository
import io.telrarel.orknux.server.condition.WorkflowConditionRepository
import io.telrarel.orknux.server.library.ScriptLibraryRepository
import io.telrarel.orknux.server.memory.MemoryCatalogRepository
import io.telrarel.orknux.server.obj.WorkflowObjectRepository
import io.telrarel.orknux.server.obj.references
import io.telrarel.orknux.server.trigger.WorkflowTriggerRepository
import io.telrarel.orknux.server.variable.VariableCatalogRepository
import io.telrarel.orknux.server.variable.WorkspaceVariableRepository
import io.telrarel.orknux.server.workflow.WorkflowNode
import io.telrarel.orknux.server.workflow.WorkflowNodeRepository
import io.telrarel.orknux.server.workflow.WorkspaceWorkflowRepository
import org.springframework.data.domain.Pageable
import org.springframework.data.domain.Sort
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Component

/**
 * The one answer to "what points at this?": for a component of any askable [DependencyKind], the
 * agents, tools, functions, actions, conditions, triggers, objects and workflow nodes of its
 * workspace that name it, by id or, where grants hold names, by name.
 */
@Component
class ComponentDependants(
    private val agents: AgentRepository,
    private val tools: AgentToolRepository,
    private val functions: WorkflowFunctionRepository,
    private val actions: WorkflowActionRepository,
    private val conditions: WorkflowConditionRepository,
    private val triggers: WorkflowTriggerRepository,
    private val objects: WorkflowObjectRepository,
    private val variables: WorkspaceVariableRepository,
    private val variableCatalogs: VariableCatalogRepository,
    private val skillCatalogs: SkillCatalogRepository,
    private val memoryCatalogs: MemoryCatalogRepository,
    private val workflows: WorkspaceWorkflowRepository,
    private val nodes: WorkflowNodeRepository,
    private val models: ModelService,
    private val mcpServers: McpServerService,
    private val libraries: ScriptLibraryRepository,
) {

    /** What points at the component [id] of [kind]; nothing when it is gone. */
    fun of(kind: DependencyKind, id: Long): List<Dependant> {
        // Kinds that are not askable are refused rather than answered with an empty list.
        if (!kind.askable) throw DependencyKindNotAskableException(kind)
        return when (kind) {
            DependencyKind.FUNCTION -> callersOfFunction(id)
            // A component that is gone gives null, which becomes an empty list below. The
            // dependants are functions returning the object, triggers on it, other objects whose
            // properties reference it, and nodes reading or producing it.
            DependencyKind.OBJECT -> objects.findByIdOrNull(id)?.workspaceId?.let { ws ->
                functions.findByWorkspaceId(ws).filter { it.returnObjectId == id }.map { Dependant(DependencyKind.FUNCTION, it.id!!, it.name, workspaceId = ws) } +
                    triggers.findByWorkspaceId(ws).filter { it.objectId == id }.map { Dependant(DependencyKind.TRIGGER, it.id!!, it.name, workspaceId = ws) } +
                    objects.findByWorkspaceId(ws).filter { other -> other.id != id && other.properties.any { id in it.references() } }
                        .map { Dependant(DependencyKind.OBJECT, it.id!!, it.name, workspaceId = ws) } +
                    nodesOf(ws) { it.objectId == id || it.outputObjectId == id }
            }
            // The dependants are actions and triggers gated by the condition, conditions listing
            // it as a member, and nodes asking it.
            DependencyKind.CONDITION -> conditions.findByIdOrNull(id)?.workspaceId?.let { ws ->
                actions.findByWorkspaceId(ws).filter { it.conditionId == id }.map { Dependant(DependencyKind.ACTION, it.id!!, it.name, workspaceId = ws) } +
                    triggers.findByWorkspaceId(ws).filter { it.conditionId == id }.map { Dependant(DependencyKind.TRIGGER, it.id!!, it.name, workspaceId = ws) } +
                    conditions.findByWorkspaceId(ws).filter { id in it.members }.map { Dependant(DependencyKind.CONDITION, it.id!!, it.name, workspaceId = ws) } +
                    nodesOf(ws) { it.conditionId == id }
            }
            // Agents hold tools by name, so matching is by the tool's current name across all
            // three lists.
            DependencyKind.TOOL -> tools.findByIdOrNull(id)?.let { tool ->
                agentsOf(tool.workspaceId) { tool.name in it.tools || tool.name in it.requiredTools || tool.name in it.delegatedTools }
            }
            DependencyKind.SKILL_CATALOG -> skillCatalogs.findByIdOrNull(id)?.let { catalog -> agentsOf(catalog.workspaceId) { catalog.name in it.skillCatalogs } }
            DependencyKind.MEMORY_CATALOG -> memoryCatalogs.findByIdOrNull(id)?.let { catalog -> agentsOf(catalog.workspaceId) { catalog.name in it.memoryCatalogs } }
            DependencyKind.ACTION -> actions.findByIdOrNull(id)?.let { action -> nodesOf(action.workspaceId) { it.actionId == id } }
            DependencyKind.TRIGGER -> triggers.findByIdOrNull(id)?.let { trigger -> nodesOf(trigger.workspaceId) { it.triggerId == id } }
            DependencyKind.AGENT -> agents.findByIdOrNull(id)?.let { agent ->
                agentsOf(agent.workspaceId) { it.id != id && id in it.agents } + nodesOf(agent.workspaceId) { it.agentId == id }
            }
            // A workflow may be held by several workspaces, and each one's nodes that call it are
            // searched.
            DependencyKind.WORKFLOW -> workflows.findByWorkflowId(id).flatMap { held -> nodesOf(held.workspaceId) { it.calledWorkflowId == id } }
            DependencyKind.VARIABLE -> variables.findByIdOrNull(id)?.let { variable ->
                val ws = variable.workspaceId
                // Agents name catalogs, not variables, so an agent counts when it uses the
                // variable's catalog. With no catalog, no agent matches.
                val catalog = variableCatalogs.findByIdOrNull(variable.catalogId)?.name
                functions.findByWorkspaceId(ws).filter { f -> f.externals.any { it.variableId == id } }.map { Dependant(DependencyKind.FUNCTION, it.id!!, it.name, workspaceId = ws) } +
                    tools.findByWorkspaceId(ws, Pageable.unpaged()).content.filter { id in it.externals }.map { Dependant(DependencyKind.TOOL, it.id!!, it.name, workspaceId = ws) } +
                    agentsOf(ws) { catalog != null && (catalog in it.variableCatalogs || catalog in it.secretCatalogs) }
            }
            DependencyKind.LIBRARY -> libraries.findByIdOrNull(id)?.let { library ->
                functions.findByWorkspaceId(library.workspaceId).filter { f -> f.libraries.any { it.libraryId == id } }
                    .map { Dependant(DependencyKind.FUNCTION, it.id!!, it.name, workspaceId = library.workspaceId) }
            }
            DependencyKind.MCP_SERVER -> mcpServers.mcpServer(id)?.let { server -> agentsOf(server.workspaceId) { server.name in it.mcpServers } }
            // Only the models built on the provider are listed, not the agents using those models.
            DependencyKind.MODEL_PROVIDER -> models.provider(id)?.let { provider ->
                models.models(provider.workspaceId).filter { it.providerId == id }.map { Dependant(DependencyKind.MODEL, it.id, it.name, workspaceId = it.workspaceId) }
            }
            DependencyKind.MODEL -> models.model(id)?.let { model ->
                agentsOf(model.workspaceId) { it.modelId == id || id in it.creatableModelIds } +
                    nodesOf(model.workspaceId) { it.imageModelId == id || it.decisionModelId == id }
            }
            // For these kinds this gives an empty list.
            DependencyKind.CONNECTION, DependencyKind.WORKSPACE -> null
        }.orEmpty()
    }

    /** The actions, conditions, trigger checks, tools and functions that call or import the function [id]. */
    fun callersOfFunction(id: Long): List<Dependant> {
        val function = functions.findByIdOrNull(id) ?: return emptyList()
        // The function's own workspace, if it has one, plus every workspace with an action calling
        // it. A function without a workspace is searched only where its actions are.
        val spaces = (listOfNotNull(function.workspaceId) + actions.findByFunctionId(id).map { it.workspaceId }).distinct()
        return actions.findByFunctionId(id).map { Dependant(DependencyKind.ACTION, it.id!!, it.name, workspaceId = it.workspaceId) } +
            spaces.flatMap { ws ->
                conditions.findByWorkspaceId(ws).filter { it.functionId == id }.map { Dependant(DependencyKind.CONDITION, it.id!!, it.name, workspaceId = ws) } +
                    triggers.findByWorkspaceId(ws).filter { it.authFunctionId == id }.map { Dependant(DependencyKind.TRIGGER, it.id!!, it.name, workspaceId = ws) } +
                    tools.findByWorkspaceId(ws, Pageable.unpaged()).content.filter { t -> t.imports.any { it.importedId == id } }
                        .map { Dependant(DependencyKind.TOOL, it.id!!, it.name, workspaceId = ws) } +
                    functions.findByWorkspaceId(ws).filter { f -> f.id != id && f.imports.any { it.importedId == id } }
                        .map { Dependant(DependencyKind.FUNCTION, it.id!!, it.name, workspaceId = ws) }
            }
    }

    /**
     * Agents come back sorted by name.
     */
    private fun agentsOf(workspaceId: Long, uses: (Agent) -> Boolean): List<Dependant> =
        agents.findByWorkspaceId(workspaceId, Sort.by("name")).filter(uses).map { Dependant(DependencyKind.AGENT, it.id!!, it.name, workspaceId = workspaceId) }

    /** The workspace's workflows whose draft graph holds a node that [uses] it, the node's name as the section. */
    private fun nodesOf(workspaceId: Long, uses: (WorkflowNode) -> Boolean): List<Dependant> =
        workflows.findByWorkspaceId(workspaceId).flatMap { held ->
            val workflow = held.workflow
            // Only the draft graph's nodes are searched. Each matching node adds an entry, so a
            // workflow can appear once per node.
            nodes.findByWorkflowId(workflow.id!!).filter(uses)
                .map { Dependant(DependencyKind.WORKFLOW, workflow.id!!, workflow.name, section = it.name, workspaceId = workspaceId) }
        }
}
