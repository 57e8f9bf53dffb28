/*
 * Serves the workspace recycle bin over GraphQL: listing entries a page at a time, restoring one,
 * purging one, or emptying the whole bin. Every operation first checks with WorkspaceAccess that
 * the caller can see the workspace. Restoring reads the entry's JSON snapshot. Agents, tools,
 * functions, actions, memories, memory catalogs and workflow assignments are rebuilt here; the
 * other kinds are handed to their own APIs or bins. A successful restore or purge removes the
 * entry and writes an audit record. All of this happens in one transaction, so a failed restore
 * leaves the entry in the bin.
 */
package io.telrarel.orknux.server.recyclebin

import io.telrarel.orknux.connector.connection.WorkspaceConnectionService
import io.telrarel.orknux.server.action.ActionNameTakenException
import io.telrarel.orknux.server.action.ActionSubtype
import io.telrarel.orknux.server.action.ActionType
import io.telrarel.orknux.server.action.FunctionNameTakenException
import io.telrarel.orknux.server.action.FunctionScope
import io.telrarel.orknux.server.action.WorkflowAction
import io.telrarel.orknux.server.action.WorkflowActionRepository
import io.telrarel.orknux.server.action.WorkflowFunction
import io.telrarel.orknux.server.action.WorkflowFunctionRepository
import io.telrarel.orknux.server.agent.Agent
import io.telrarel.orknux.server.agent.AgentNameTakenException
import io.telrarel.orknux.server.agent.AgentRepository
import io.telrarel.orknux.server.agent.AgentTool
import io.telrarel.orknux.server.agent.AgentToolRepository
import io.telrarel.orknux.server.agent.AgentType
import io.telrarel.orknux.server.agent.SkillAPI
import io.telrarel.orknux.server.agent.ToolNameTakenException
import io.telrarel.orknux.server.condition.ConditionAPI
import io.telrarel.orknux.server.condition.WorkflowConditionRepository
import io.telrarel.orknux.server.design.DocumentAPI
import io.telrarel.orknux.server.design.SheetAPI
import io.telrarel.orknux.server.design.WireframeAPI
import io.telrarel.orknux.server.diagram.DiagramAPI
import io.telrarel.orknux.server.issue.IssueBin
import io.telrarel.orknux.server.memory.Memory
import io.telrarel.orknux.server.memory.MemoryCatalog
import io.telrarel.orknux.server.memory.MemoryCatalogNameTakenException
import io.telrarel.orknux.server.memory.MemoryCatalogRepository
import io.telrarel.orknux.server.memory.MemoryRepository
import io.telrarel.orknux.server.obj.ObjectAPI
import io.telrarel.orknux.server.revision.ComponentSnapshot
import io.telrarel.orknux.server.security.ActingIn
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.trigger.TriggerAPI
import io.telrarel.orknux.server.variable.VariableAPI
import io.telrarel.orknux.server.workflow.PictureBin
import io.telrarel.orknux.server.workflow.WorkflowNameTakenException
import io.telrarel.orknux.server.workflow.WorkflowRepository
import io.telrarel.orknux.server.workflow.WorkspaceWorkflow
import io.telrarel.orknux.server.workflow.WorkspaceWorkflowRepository
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import io.telrarel.orknux.server.workspace.pageRequest

import java.time.OffsetDateTime

import org.springframework.context.annotation.Lazy
import org.springframework.data.domain.Sort
import org.springframework.data.repository.findByIdOrNull
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Controller
import org.springframework.transaction.annotation.Transactional

import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper

/**
 * Exposes the per-workspace recycle bin: the browse screen lists what was deleted, and restoring
 * an entry recreates the component fresh with its original name and definitions (in memory, the
 * whole catalog) once the name is free again. Purging drops an entry for good.
 */
@Controller
class RecycleBinAPI(
    private val recycleBin: RecycleBin,
    private val agents: AgentRepository,
    private val tools: AgentToolRepository,
    private val functions: WorkflowFunctionRepository,
    private val actions: WorkflowActionRepository,
    private val mapper: ObjectMapper,
    @param:Lazy private val skillApi: SkillAPI,
    @param:Lazy private val conditionApi: ConditionAPI,
    @param:Lazy private val triggerApi: TriggerAPI,
    @param:Lazy private val objectApi: ObjectAPI,
    @param:Lazy private val variableApi: VariableAPI,
    private val conditions: WorkflowConditionRepository,
    private val connections: WorkspaceConnectionService,
    @param:Lazy private val documentApi: DocumentAPI,
    @param:Lazy private val diagramApi: DiagramAPI,
    @param:Lazy private val sheetApi: SheetAPI,
    @param:Lazy private val wireframeApi: WireframeAPI,
    @param:Lazy private val pictureBin: PictureBin,
    @param:Lazy private val issueBin: IssueBin,
    private val memoryCatalogs: MemoryCatalogRepository,
    private val memories: MemoryRepository,
    private val workflows: WorkflowRepository,
    private val assignments: WorkspaceWorkflowRepository,
    private val access: WorkspaceAccess,
    private val auditRecorder: WorkspaceAuditRecorder,
) {

    /** Everything in the workspace's bin, one page at a time, read-only. */
    @QueryMapping
    @Transactional(readOnly = true)
    fun recycleBin(
        @Argument workspaceId: Long,
        @Argument page: Int?,
        @Argument size: Int?,
    ): RecycleBinPage {
        // The visibility check runs before any entries are read; Sort.unsorted() means the order
        // is whatever RecycleBin.entries returns.
        access.requireVisible(workspaceId)
        return RecycleBinPage(recycleBin.entries(workspaceId, pageRequest(page, size, Sort.unsorted())))
    }

    /** Recreates the deleted component under its original name. */
    @MutationMapping
    @Transactional
    fun restoreRecycleBinEntry(@Argument id: Long): Boolean {
        // The entry is loaded by id alone, because its workspace is only known once it is loaded;
        // the access check on that workspace follows on the next line.
        val entry = recycleBin.entry(id) ?: throw RecycleBinEntryNotFoundException(id)
        access.requireVisible(entry.workspaceId)
        val workspaceId = entry.workspaceId
        // The snapshot's own name is preferred; when it is blank, the name stored on the entry is
        // used instead.
        val name = ComponentSnapshot.nameIn(entry.snapshot, mapper).ifBlank { entry.name }
        // Each branch either creates the component or throws. Because removal and auditing come
        // after the when, a thrown name-taken error keeps the entry in the bin for a later retry.
        when (entry.kind) {
            RecycleBinKind.AGENT -> {
                // Names are unique per workspace, so a live agent with the same name blocks the
                // restore rather than creating a duplicate.
                if (agents.findByWorkspaceIdAndName(workspaceId, name) != null) {
                    throw AgentNameTakenException(name)
                }
                // The constructor requires a type, so LLM is supplied; the snapshot's values are
                // then applied by ComponentSnapshot.restore.
                val agent = Agent(workspaceId = workspaceId, name = name, type = AgentType.LLM)
                ComponentSnapshot.restore(agent, entry.snapshot, mapper)
                // A restored component carries restore-time provenance.
                agent.lastModifiedAt = OffsetDateTime.now()
                // currentUser falls back from the security context to ActingIn.actor() and then to
                // "system".
                agent.lastModifiedBy = currentUser()
                agents.save(agent)
            }
            RecycleBinKind.TOOL -> {
                if (tools.findByWorkspaceIdAndName(workspaceId, name) != null) {
                    throw ToolNameTakenException(name)
                }
                // Empty inputSchema and code only satisfy the constructor before the snapshot is
                // applied.
                val tool = AgentTool(workspaceId = workspaceId, name = name, inputSchema = "", code = "")
                ComponentSnapshot.restore(tool, entry.snapshot, mapper)
                tool.lastModifiedAt = OffsetDateTime.now()
                tool.lastModifiedBy = currentUser()
                tools.save(tool)
            }
            RecycleBinKind.FUNCTION -> {
                if (functions.findByWorkspaceIdAndName(workspaceId, name) != null) {
                    throw FunctionNameTakenException(name)
                }
                val function = WorkflowFunction(workspaceId = workspaceId, name = name, code = "")
                ComponentSnapshot.restore(function, entry.snapshot, mapper)
                function.lastModifiedAt = OffsetDateTime.now()
                function.lastModifiedBy = currentUser()
                functions.save(function)
            }
            // Delegated kinds get the raw snapshot string and the original catalog id. No name
            // check is made here, so any conflict handling is up to the receiving API.
            RecycleBinKind.SKILL -> skillApi.recreateFromBin(
                workspaceId, entry.originalCatalogId, entry.snapshot,
            )
            RecycleBinKind.DOCUMENT -> documentApi.recreate(
                workspaceId, entry.originalCatalogId, entry.snapshot,
            )
            RecycleBinKind.DIAGRAM -> diagramApi.recreate(
                workspaceId, entry.originalCatalogId, entry.snapshot,
            )
            RecycleBinKind.SHEET -> sheetApi.recreate(
                workspaceId, entry.originalCatalogId, entry.snapshot,
            )
            RecycleBinKind.ACTION -> {
                if (actions.findByWorkspaceIdAndName(workspaceId, name) != null) {
                    throw ActionNameTakenException(name)
                }
                // The first enum constants are only constructor values; the snapshot is applied
                // over them next.
                val action = WorkflowAction(
                    workspaceId = workspaceId, name = name,
                    type = ActionType.entries.first(), subtype = ActionSubtype.entries.first(),
                )
                ComponentSnapshot.restore(action, entry.snapshot, mapper)
                // Re-point the function, condition and connection references at live items of
                // this workspace, by id or else by name.
                val held = mapper.readTree(entry.snapshot)
                // A function found by id is accepted when it is not workspace-scoped, or when it
                // belongs to this workspace; if nothing resolves, functionId is left null.
                action.functionId = BinReference.at(held, "function").resolve(
                    kind = "action", owner = name, what = "the function",
                    byId = { functions.findByIdOrNull(it)?.takeIf { f ->
                        f.scope != FunctionScope.WORKSPACE || f.workspaceId == workspaceId
                    } },
                    byName = { functions.findByWorkspaceIdAndName(workspaceId, it) },
                )?.id
                // By id, a condition must belong to this workspace. By name, only conditions with
                // no workflowId count, so a same-named condition inside a workflow is never
                // picked.
                action.conditionId = BinReference.at(held, "condition").resolve(
                    kind = "action", owner = name, what = "the condition",
                    byId = { conditions.findByIdOrNull(it)?.takeIf { c -> c.workspaceId == workspaceId } },
                    byName = { conditions.findByWorkspaceIdAndWorkflowIdIsNullAndName(workspaceId, it) },
                )?.id
                // The name fallback scans every connection of the workspace and takes the first
                // one with an equal name.
                action.connectionId = BinReference.at(held, "connection").resolve(
                    kind = "action", owner = name, what = "the connection",
                    byId = { connections.workspaceConnection(it)?.takeIf { c -> c.workspaceId == workspaceId } },
                    byName = { connections.workspaceConnections(workspaceId).find { c -> c.name == it } },
                )?.id
                // The action is saved only after all three references are resolved, so it never
                // stores an id that failed the workspace checks above.
                actions.save(action)
            }
            // Conditions, triggers, objects and variables receive the parsed JSON tree instead of
            // the string.
            RecycleBinKind.CONDITION -> conditionApi.recreate(
                workspaceId, mapper.readTree(entry.snapshot),
            )
            RecycleBinKind.TRIGGER -> triggerApi.recreate(
                workspaceId, mapper.readTree(entry.snapshot),
            )
            RecycleBinKind.OBJECT -> objectApi.recreate(
                workspaceId, mapper.readTree(entry.snapshot),
            )
            RecycleBinKind.VARIABLE -> variableApi.recreate(
                workspaceId, entry.originalCatalogId, mapper.readTree(entry.snapshot),
            )
            RecycleBinKind.WIREFRAME -> wireframeApi.recreate(
                workspaceId, entry.originalCatalogId, entry.snapshot,
            )
            RecycleBinKind.IMAGE -> pictureBin.recreate(
                workspaceId, entry.originalCatalogId, entry.snapshot,
            )
            // Issues are recreated from the snapshot alone, with no catalog id.
            RecycleBinKind.ISSUE -> issueBin.recreate(workspaceId, entry.snapshot)
            RecycleBinKind.MEMORY -> {
                // Memories are not checked for a name clash, so restoring can produce two memories
                // with the same title in one catalog.
                val tree = mapper.readTree(entry.snapshot)
                // The original catalog first; when it's gone or belongs elsewhere, the workspace
                // default. The creation date is kept.
                val catalog = memoryCatalogFor(workspaceId, entry.originalCatalogId)
                // requireNotNull guards the catalog id, which memoryCatalogFor returns either from
                // the repository or from a save.
                memories.save(
                    Memory(
                        catalogId = requireNotNull(catalog.id), title = name,
                        content = tree.path("content").asString(),
                        createdAt = timeIn(tree.path("createdAt")) ?: OffsetDateTime.now(),
                        createdBy = textIn(tree.path("createdBy")) ?: currentUser(),
                        lastModifiedAt = OffsetDateTime.now(), lastModifiedBy = currentUser(),
                    ),
                )
            }
            RecycleBinKind.MEMORY_CATALOG -> {
                if (memoryCatalogs.findByWorkspaceIdAndName(workspaceId, name) != null) {
                    throw MemoryCatalogNameTakenException(name)
                }
                val tree = mapper.readTree(entry.snapshot)
                // The restored catalog keeps its name and creation data, while its id is a new one
                // taken from save.
                val catalog = requireNotNull(
                    memoryCatalogs.save(
                        MemoryCatalog(
                            workspaceId = workspaceId, name = name,
                            createdAt = timeIn(tree.path("createdAt")) ?: OffsetDateTime.now(),
                            createdBy = textIn(tree.path("createdBy")) ?: currentUser(),
                        ),
                    ).id,
                )
                // Each element of the snapshot's memories array becomes a new Memory in the new
                // catalog, titled by its name field. Timestamps and authors that are missing or
                // invalid fall back to now and the current user.
                tree.path("memories").values().forEach {
                    memories.save(
                        Memory(
                            catalogId = catalog, title = it.path("name").asString(),
                            content = it.path("content").asString(),
                            createdAt = timeIn(it.path("createdAt")) ?: OffsetDateTime.now(),
                            createdBy = textIn(it.path("createdBy")) ?: currentUser(),
                            lastModifiedAt = timeIn(it.path("lastModifiedAt")) ?: OffsetDateTime.now(),
                            lastModifiedBy = textIn(it.path("lastModifiedBy")) ?: currentUser(),
                        ),
                    )
                }
                // The grants come back for the agents still in the workspace only.
                agents.findAllById(
                    tree.path("grantedTo").values().filter { it.isNumber }.map { it.asLong() },
                ).filter { it.workspaceId == workspaceId && name !in it.memoryCatalogs }
                    .forEach { agent -> agent.memoryCatalogs.add(name); agents.save(agent) }
            }
            RecycleBinKind.SKILL_CATALOG -> skillApi.recreateCatalogFromBin(
                workspaceId, entry.snapshot,
            )
            // Only the workspace assignment was binned, so the workflow must still exist under
            // originalId or the restore fails.
            RecycleBinKind.WORKFLOW -> {
                // The workflow itself was merely unassigned — bring the assignment back.
                val workflow = workflows.findByIdOrNull(entry.originalId)
                    ?: throw RecycleBinWorkflowGoneException(name)
                // The clash test is by workflow name among this workspace's assignments, not by
                // workflow id.
                if (assignments.existsByWorkspaceIdAndWorkflowName(workspaceId, workflow.name)) {
                    throw WorkflowNameTakenException(workflow.name)
                }
                // A snapshot without an enabled flag restores the assignment as enabled.
                val enabled = mapper.readTree(entry.snapshot).path("enabled").asBoolean(true)
                assignments.save(
                    WorkspaceWorkflow(
                        workspaceId = workspaceId, workflow = workflow, enabled = enabled,
                    ),
                )
            }
        }
        // The entry leaves the bin only once the component has been recreated. Any earlier
        // exception rolls back the whole transaction.
        recycleBin.remove(entry)
        // The audit message uses the resolved name, which may be the snapshot's name rather than
        // entry.name.
        auditRecorder.record(
            workspaceId, entry.kind.auditCategory, "${entry.kind.label} $name restored from the recycle bin",
        )
        return true
    }

    /** Deletes one entry for good, no restore possible. */
    @MutationMapping
    @Transactional
    fun purgeRecycleBinEntry(@Argument id: Long): Boolean {
        val entry = recycleBin.entry(id) ?: throw RecycleBinEntryNotFoundException(id)
        access.requireVisible(entry.workspaceId)
        // Unlike remove after a restore, purge is the path for discarding an entry without
        // recreating anything.
        recycleBin.purge(entry)
        // The purge message uses the name stored on the entry, not one read from the snapshot.
        auditRecorder.record(
            entry.workspaceId, entry.kind.auditCategory,
            "${entry.kind.label} ${entry.name} deleted from the recycle bin",
        )
        return true
    }

    /** Empties the whole bin at once. */
    @MutationMapping
    @Transactional
    fun emptyRecycleBin(@Argument workspaceId: Long): Int {
        access.requireVisible(workspaceId)
        // The returned count is what RecycleBin.empty reports. An already empty bin returns 0 and
        // leaves no audit record.
        val removed = recycleBin.empty(workspaceId)
        if (removed > 0) {
            auditRecorder.record(workspaceId, WorkspaceAuditCategory.WORKSPACE, "Recycle bin emptied")
        }
        return removed
    }

    // --- Helpers ---

    /**
     * The catalog with the given id when it still belongs to the workspace, else the workspace's
     * default, else its first catalog, else a new default one.
     */
    private fun memoryCatalogFor(workspaceId: Long, catalogId: Long?): MemoryCatalog {
        // Example: catalog 7 of another workspace fails the check and falls through. Then the
        // default catalog wins, else the first catalog by name, else a new default named General.
        if (catalogId != null) {
            val held = memoryCatalogs.findByIdOrNull(catalogId)?.takeIf { it.workspaceId == workspaceId }
            if (held != null) return held
        }
        val all = memoryCatalogs.findByWorkspaceIdOrderByNameAsc(workspaceId)
        // The list is sorted by name ascending, so "first" means alphabetically first when no
        // catalog is marked default.
        return all.firstOrNull { it.isDefault } ?: all.firstOrNull()
            ?: memoryCatalogs.save(
                MemoryCatalog(workspaceId = workspaceId, name = "General", isDefault = true, createdBy = currentUser()),
            )
    }

    /**
     * Returns null for a missing node, a non-string value, or text OffsetDateTime.parse rejects,
     * which lets callers substitute the current time.
     */
    private fun timeIn(node: JsonNode) =
        node.takeIf { it.isString }?.let { runCatching { OffsetDateTime.parse(it.asString()) }.getOrNull() }

    /**
     * Returns null for anything but a JSON string, so a numeric createdBy falls back to the
     * current user.
     */
    private fun textIn(node: JsonNode) = node.takeIf { it.isString }?.asString()

    /**
     * Prefers the authenticated name; outside a request with authentication, ActingIn.actor() is
     * tried before the literal "system".
     */
    private fun currentUser(): String =
        SecurityContextHolder.getContext().authentication?.name
            ?: ActingIn.actor()
            ?: "system"
}
