package io.telrarel.orknux.server.recyclebin

import io.telrarel.orknux.server.action.WorkflowAction
import io.telrarel.orknux.server.action.WorkflowFunction
import io.telrarel.orknux.server.agent.Agent
import io.telrarel.orknux.server.agent.AgentSkill
import io.telrarel.orknux.server.agent.AgentTool
import io.telrarel.orknux.server.agent.SkillCatalog
import io.telrarel.orknux.server.condition.WorkflowCondition
import io.telrarel.orknux.server.design.DesignDocument
import io.telrarel.orknux.server.design.Sheet
import io.telrarel.orknux.server.design.Wireframe
import io.telrarel.orknux.server.diagram.Diagram
import io.telrarel.orknux.server.issue.Issue
import io.telrarel.orknux.server.memory.Memory
import io.telrarel.orknux.server.memory.MemoryCatalog
import io.telrarel.orknux.server.obj.WorkflowObject
import io.telrarel.orknux.server.revision.ComponentSnapshot
import io.telrarel.orknux.server.security.ActingIn
import io.telrarel.orknux.server.trigger.WorkflowTrigger
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import io.telrarel.orknux.server.variable.WorkspaceVariable
import io.telrarel.orknux.server.workflow.WorkflowRepository
import io.telrarel.orknux.server.workflow.WorkspaceWorkflow
import io.telrarel.orknux.server.workflow.WorkspaceWorkflowRepository
import java.time.OffsetDateTime
import org.slf4j.LoggerFactory
import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.data.repository.findByIdOrNull
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import tools.jackson.databind.ObjectMapper
import tools.jackson.databind.node.ObjectNode

/**
 * Captures the data of workspace components as they are deleted and keeps
 * it as [RecycleBinEntry] snapshots, one per `bin(...)` call.
 *
 * Entries leave the bin through [remove], [purge], [empty] or the
 * retention [sweep].
 */
@Service
class RecycleBin(
    private val entries: RecycleBinRepository,
    private val mapper: ObjectMapper,
    private val tuning: Tuning = Tuning.DEFAULTS,
    // Optional; only when both are present are abandoned workflow
    // definitions dropped along with their entries.
    private val workflows: WorkflowRepository? = null,
    private val assignments: WorkspaceWorkflowRepository? = null,
) {

    fun bin(agent: Agent) = put(
        RecycleBinKind.AGENT, agent.workspaceId, agent.id, null, agent.name,
        ComponentSnapshot.of(agent, mapper),
    )

    fun bin(tool: AgentTool) = put(
        RecycleBinKind.TOOL, tool.workspaceId, tool.id, null, tool.name,
        ComponentSnapshot.of(tool, mapper),
    )

    fun bin(function: WorkflowFunction) {
        // A function without a workspace is not binned, because every entry must belong to a
        // workspace.
        val workspaceId = function.workspaceId ?: return
        put(
            RecycleBinKind.FUNCTION, workspaceId, function.id, null, function.name,
            ComponentSnapshot.of(function, mapper),
        )
    }

    fun bin(skill: AgentSkill) = put(
        RecycleBinKind.SKILL, skill.workspaceId, skill.id, skill.catalogId, skill.name,
        ComponentSnapshot.of(skill, mapper),
    )

    fun bin(document: DesignDocument) = put(
        RecycleBinKind.DOCUMENT, document.workspaceId, document.id,
        document.catalogId, document.name,
        ComponentSnapshot.of(document, mapper),
    )

    /** [drawing] is stored as the entry's snapshot. */
    fun bin(diagram: Diagram, drawing: String) = put(
        RecycleBinKind.DIAGRAM, diagram.workspaceId, diagram.id,
        diagram.catalogId, diagram.name, drawing,
    )

    /** [snapshot] is stored as the entry's snapshot. */
    fun bin(sheet: Sheet, snapshot: String) = put(
        RecycleBinKind.SHEET, sheet.workspaceId, sheet.id,
        sheet.catalogId, sheet.name, snapshot,
    )

    /**
     * [names] maps a pointer field name to the name of the action it points
     * at, or `null` for an empty slot; each non-null name is added to the
     * snapshot as `<field>Name`.
     */
    fun bin(action: WorkflowAction, names: Map<String, String?> = emptyMap()) {
        // The snapshot is parsed back into a tree so the `<field>Name` keys can be added next to
        // the action's own fields. A null name adds no key at all, so an empty slot is told apart
        // by the key being absent.
        val snapshot = mapper.readTree(ComponentSnapshot.of(action, mapper)) as ObjectNode
        // A field such as "next" mapped to "Notify" adds `"nextName": "Notify"`. If the action
        // snapshot already has that key, it is overwritten.
        names.forEach { (field, name) -> if (name != null) snapshot.put("${field}Name", name) }
        put(
            RecycleBinKind.ACTION, action.workspaceId, action.id, null, action.name,
            mapper.writeValueAsString(snapshot),
        )
    }

    /** [snapshot] is serialized as the entry's snapshot. */
    fun bin(condition: WorkflowCondition, snapshot: Map<String, Any?>) = put(
        RecycleBinKind.CONDITION, condition.workspaceId, condition.id, null, condition.name,
        mapper.writeValueAsString(snapshot),
    )

    /** [snapshot] is serialized as the entry's snapshot. */
    fun bin(trigger: WorkflowTrigger, snapshot: Map<String, Any?>) = put(
        RecycleBinKind.TRIGGER, trigger.workspaceId, trigger.id, null, trigger.name,
        mapper.writeValueAsString(snapshot),
    )

    /** [snapshot] is serialized as the entry's snapshot. */
    fun bin(shape: WorkflowObject, snapshot: Map<String, Any?>) {
        // An object without a workspace is not binned, for the same reason as functions.
        val workspaceId = shape.workspaceId ?: return
        put(
            RecycleBinKind.OBJECT, workspaceId, shape.id, null, shape.name,
            mapper.writeValueAsString(snapshot),
        )
    }

    /** [snapshot] is serialized as the entry's snapshot. */
    fun bin(variable: WorkspaceVariable, snapshot: Map<String, Any?>) = put(
        RecycleBinKind.VARIABLE, variable.workspaceId, variable.id,
        variable.catalogId, variable.name,
        mapper.writeValueAsString(snapshot),
    )

    /** [snapshot] is stored as the entry's snapshot. */
    fun bin(wireframe: Wireframe, snapshot: String) = put(
        RecycleBinKind.WIREFRAME, wireframe.workspaceId, wireframe.id,
        wireframe.catalogId, wireframe.name, snapshot,
    )

    /**
     * The memory carries no workspace of its own here, so the caller supplies it.
     */
    fun bin(memory: Memory, workspaceId: Long) = put(
        RecycleBinKind.MEMORY, workspaceId, memory.id, memory.catalogId, memory.title,
        mapper.writeValueAsString(
            mapOf(
                "name" to memory.title,
                "content" to memory.content,
                "createdBy" to memory.createdBy,
                "createdAt" to memory.createdAt.toString(),
            ),
        ),
    )

    /**
     * Binned together with the memories it held and the ids it was granted
     * to.
     */
    fun bin(catalog: MemoryCatalog, held: List<Memory>, grantedTo: List<Long>) = put(
        RecycleBinKind.MEMORY_CATALOG, catalog.workspaceId, catalog.id, null, catalog.name,
        mapper.writeValueAsString(
            mapOf(
                "name" to catalog.name,
                "createdBy" to catalog.createdBy,
                "createdAt" to catalog.createdAt.toString(),
                "grantedTo" to grantedTo,
                "memories" to held.map {
                    // Each held memory also keeps its last-modified user and time. A standalone
                    // memory entry stores neither.
                    mapOf(
                        "name" to it.title,
                        "content" to it.content,
                        "createdBy" to it.createdBy,
                        "createdAt" to it.createdAt.toString(),
                        "lastModifiedBy" to it.lastModifiedBy,
                        "lastModifiedAt" to it.lastModifiedAt.toString(),
                    )
                },
            ),
        ),
    )

    /** Binned together with the skills it contained. */
    fun bin(catalog: SkillCatalog, held: List<AgentSkill>) = put(
        RecycleBinKind.SKILL_CATALOG, catalog.workspaceId, catalog.id, null, catalog.name,
        mapper.writeValueAsString(
            mapOf(
                "name" to catalog.name,
                "createdBy" to catalog.createdBy,
                "createdAt" to catalog.createdAt.toString(),
                "skills" to held.map { ComponentSnapshot.of(it, mapper) },
            ),
        ),
    )

    /** [snapshot] is stored as the entry's snapshot. */
    fun binPicture(workspaceId: Long, id: Long?, catalogId: Long?, name: String, snapshot: String) =
        put(RecycleBinKind.IMAGE, workspaceId, id, catalogId, name, snapshot)

    /** The entry is named `#<number> <title>`; [snapshot] is stored as is. */
    fun bin(issue: Issue, snapshot: String) = put(
        RecycleBinKind.ISSUE, issue.workspaceId, issue.id, null,
        "#${issue.number} ${issue.title}", snapshot,
    )

    /**
     * Bins the workspace's assignment of the workflow, not the workflow
     * definition itself.
     */
    fun bin(assignment: WorkspaceWorkflow) = put(
        RecycleBinKind.WORKFLOW, assignment.workspaceId,
        assignment.workflow.id, null, assignment.workflow.name,
        mapper.writeValueAsString(mapOf("name" to assignment.workflow.name, "enabled" to assignment.enabled)),
    )

    /**
     * Every value stored in an entry is passed in here explicitly, which is why the parameter list
     * is long.
     */
    @Suppress("LongParameterList")
    private fun put(
        kind: RecycleBinKind,
        workspaceId: Long,
        originalId: Long?,
        catalogId: Long?,
        name: String,
        snapshot: String,
    ) {
        // A component created but never persisted has no identity to recycle.
        val id = originalId ?: return
        // Each call saves a new entry. Binning the same component twice leaves two entries with
        // the same original id.
        entries.save(
            RecycleBinEntry(
                workspaceId = workspaceId,
                kind = kind,
                originalId = id,
                originalCatalogId = catalogId,
                name = name.take(NAME_LENGTH),
                deletedBy = currentUser().take(120),
                snapshot = snapshot,
            ),
        )
    }

    /**
     * The list view reads lightweight lines through the repository, not full entries with their
     * snapshots.
     */
    fun entries(workspaceId: Long, pageable: Pageable): Page<RecycleBinLine> =
        entries.lines(workspaceId, pageable)

    /**
     * Returns null when no entry has this id.
     */
    fun entry(id: Long): RecycleBinEntry? = entries.findByIdOrNull(id)

    /** Forgets one entry without touching the component. */
    fun remove(entry: RecycleBinEntry) = entries.delete(entry)

    /**
     * Deletes the entry for good; for a workflow entry the definition is
     * dropped too when nothing reaches it any more.
     */
    @Transactional
    fun purge(entry: RecycleBinEntry) {
        // The entry is deleted whatever its kind.
        entries.delete(entry)
        // The flush pushes the delete to the database first. Without it, the existence check in
        // dropDefinitions could still find this entry and keep a definition that nothing reaches.
        entries.flush()

        // Only workflow entries point at shared definitions. Other kinds just lose their entry.
        if (entry.kind == RecycleBinKind.WORKFLOW) {
            dropDefinitions(listOf(entry.originalId))
        }
    }

    /**
     * Drops every entry of the workspace, along with the workflow
     * definitions of its workflow entries that nothing reaches any more.
     *
     * @return number of entries purged
     */
    @Transactional
    fun empty(workspaceId: Long): Int {
        // The workflow ids are collected before the bulk delete, because that delete removes the
        // rows holding them.
        val definitions = entries.originalsIn(workspaceId, RecycleBinKind.WORKFLOW)
        val removed = entries.deleteByWorkspace(workspaceId)

        dropDefinitions(definitions)
        return removed
    }

    /**
     * Purges every entry deleted more than
     * [Tunable.RECYCLE_BIN_RETENTION_DAYS] days ago; the setting is read on
     * each run.
     *
     * @return number of entries purged
     */
    @Transactional
    fun sweep(): Int {
        // The cutoff is now minus the retention days. For example, with 30 days, an entry deleted
        // 31 days ago is purged and one deleted 29 days ago is kept.
        val cutoff = OffsetDateTime.now().minusDays(tuning[Tunable.RECYCLE_BIN_RETENTION_DAYS].toLong())
        val stale = entries.idsDeletedBefore(cutoff)

        // With nothing stale, the run returns early: no definition query, no delete and no log
        // line.
        if (stale.isEmpty()) {
            return 0
        }

        // The definition ids are read before the batch delete. After the delete, the rows that
        // name them no longer exist.
        val definitions = entries.originalsDeletedBefore(cutoff, RecycleBinKind.WORKFLOW)

        // Deleting before the reference check is what lets the check see the bin as it will be
        // after the sweep. In the other order, the stale entries would still refer to their
        // definitions, and none would ever be dropped.
        entries.deleteAllByIdInBatch(stale)
        dropDefinitions(definitions)

        log.info("Purged {} recycle bin entries deleted before {}", stale.size, cutoff)
        return stale.size
    }

    /**
     * Removes the definitions among [ids] nothing can reach any more: no
     * workspace still attaches them and no other bin entry refers to them.
     */
    private fun dropDefinitions(ids: Collection<Long>) {
        // If either repository is missing, nothing is dropped. The entries themselves are still
        // deleted by the caller.
        val workflows = this.workflows ?: return
        val assignments = this.assignments ?: return

        // One definition can appear in several entries, so the ids are deduplicated. A definition
        // is kept while any workspace still attaches it or any remaining workflow entry points at
        // it. It is dropped only when both checks come up empty.
        ids.distinct().forEach { id ->
            if (assignments.findByWorkflowId(id).isEmpty() &&
                !entries.existsByKindAndOriginalId(RecycleBinKind.WORKFLOW, id)
            ) {
                // A definition that is already gone is skipped rather than treated as an error.
                workflows.findByIdOrNull(id)?.let { workflows.delete(it) }
            }
        }
    }

    /**
     * The authenticated user comes first, then the ActingIn actor, then "system" when neither is
     * set. The result is cut to 120 characters before it is stored.
     */
    private fun currentUser(): String =
        SecurityContextHolder.getContext().authentication?.name
            ?: ActingIn.actor()
            ?: "system"

    private companion object {
        /**
         * Longer names are truncated to this many characters, not rejected.
         */
        const val NAME_LENGTH = 120

        val log = LoggerFactory.getLogger(RecycleBin::class.java)
    }
}
