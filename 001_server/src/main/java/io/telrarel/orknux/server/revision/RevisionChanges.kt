package io.telrarel.orknux.server.revision

import io.telrarel.orknux.connector.connection.WorkspaceConnectionService
import io.telrarel.orknux.connector.model.LlmModelRepository
import io.telrarel.orknux.server.agent.AgentRepository
import io.telrarel.orknux.server.agent.AgentSkillRepository
import io.telrarel.orknux.server.agent.SkillCatalogRepository
import io.telrarel.orknux.server.design.DocumentCatalogRepository
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Component
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper

/**
 * Works out what an edit changed, in the words a person would use.
 */
@Component
class RevisionChanges(
    private val mapper: ObjectMapper,
    private val agents: AgentRepository,
    private val skills: AgentSkillRepository,
    private val catalogs: SkillCatalogRepository,
    private val documentCatalogs: DocumentCatalogRepository,
    private val models: LlmModelRepository,
    private val connections: WorkspaceConnectionService,
) {

    /** Fields reported only as changed, without their values. */
    private val prose = setOf("systemPrompt", "content", "source", "typescript", "document")

    /** Fields holding ids that are shown by name. */
    private val named = setOf("agents", "connections", "modelId", "hiddenSkills", "requiredSkills", "catalogId")

    /**
     * What changed between one saved snapshot and the next, field by field, for fields present in both.
     */
    fun between(older: String, newer: String, kind: ComponentRevisionKind): List<RevisionChange> {
        val was = mapper.readTree(older)
        val became = mapper.readTree(newer)
        val keys = (was.propertyNames() + became.propertyNames()).distinct()
            .filter { it != "version" && was.has(it) && became.has(it) }
        // Gathered before mapping so the source rule can see whether typescript changed in the
        // same edit.
        val changedProse = keys.filter { it in prose }
        return keys
            .mapNotNull { field ->
                val before = was.path(field)
                val after = became.path(field)
                when {
                    // Equal nodes mean no change; a field that differs only in number formatting
                    // may still compare unequal.
                    before == after -> null
                    // A source change is left out when the typescript beside it changed too.
                    field == "source" && "typescript" in changedProse &&
                        was.path("typescript") != became.path("typescript") -> null
                    // Long text is reported as changed, without its values.
                    field in prose -> RevisionChange(field)
                    // Only flat lists are diffed item by item; lists holding objects or nested
                    // arrays fall through to a bare change.
                    before.isArray && after.isArray && before.all { it.isValueNode } && after.all { it.isValueNode } -> {
                        val beforeItems = before.values().map { shown(field, it, kind) }
                        val afterItems = after.values().map { shown(field, it, kind) }
                        // Items are compared after resolving to names, so two ids that resolve to
                        // the same name count as one item.
                        val added = afterItems.filter { it !in beforeItems }
                        val removed = beforeItems.filter { it !in afterItems }
                        // Same items in a new order, or only duplicates added or dropped, leave
                        // both lists empty, so the field is reported as changed without values.
                        if (added.isEmpty() && removed.isEmpty()) RevisionChange(field)
                        else RevisionChange(field, added = added, removed = removed)
                    }
                    // Scalars are shown with their old and new values.
                    !before.isContainer && !after.isContainer -> RevisionChange(field, scalar(field, before, kind), scalar(field, after, kind))
                    else -> RevisionChange(field)
                }
            }
    }

    /**
     * The snapshot as pretty-printed JSON, with ids replaced by names and the id kept in brackets.
     */
    fun readable(snapshot: String, kind: ComponentRevisionKind): String {
        val held = mapper.readTree(snapshot)
        val shown = mapper.createObjectNode()
        for (field in held.propertyNames()) {
            // The version counter is left out of both the diff and the readable view.
            if (field == "version") continue
            val value = held.path(field)
            when {
                field !in named -> shown.set(field, value)
                value.isArray -> shown.putArray(field).also { list -> value.forEach { list.add(labelled(field, it, kind)) } }
                // A null id is kept as JSON null rather than turned into the text "null".
                value.isNull -> shown.putNull(field)
                else -> shown.put(field, labelled(field, value, kind))
            }
        }
        return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(shown)
    }

    private fun labelled(field: String, node: JsonNode, kind: ComponentRevisionKind): String {
        // Same raw text as shown uses, so the comparison with the resolved name is like for like.
        val id = if (node.isString) node.stringValue() else node.toString()
        val name = shown(field, node, kind)
        // When the lookup found nothing, shown gives "#id", so the id is not repeated in brackets;
        // a non-numeric value comes back unchanged and is shown once.
        return if (name == id || name == "#$id") name else "$name (#$id)"
    }

    /** Null for a null or missing value. */
    private fun scalar(field: String, node: JsonNode, kind: ComponentRevisionKind): String? =
        if (node.isNull || node.isMissingNode) null else shown(field, node, kind)

    /** Resolves an id to its name, falling back to `#id` when nothing is found; a catalog is one of [kind]'s. */
    private fun shown(field: String, node: JsonNode, kind: ComponentRevisionKind): String {
        val raw = if (node.isString) node.stringValue() else node.toString()
        // Anything that is not a whole number, such as a name or a fraction, is shown as written
        // without a lookup.
        val id = raw.toLongOrNull() ?: return raw
        val resolved = when (field) {
            "agents" -> agents.findByIdOrNull(id)?.name
            "hiddenSkills", "requiredSkills" -> skills.findByIdOrNull(id)?.name
            "catalogId" -> if (kind == ComponentRevisionKind.DOCUMENT) documentCatalogs.findByIdOrNull(id)?.name else catalogs.findByIdOrNull(id)?.name
            "modelId" -> models.findByIdOrNull(id)?.name
            "connections" -> connections.workspaceConnection(id)?.name
            else -> return raw
        }
        // A deleted or unknown id still shows as "#id" so the change stays readable.
        return resolved ?: "#$id"
    }
}
