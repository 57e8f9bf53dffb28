package io.telrarel.orknux.server.revision

import kotlin.reflect.KMutableProperty1
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.javaType
import tools.jackson.databind.ObjectMapper

/**
 * A component's state as the JSON a revision or a recycle bin entry keeps, and the readers that
 * take it back.
 */
object ComponentSnapshot {

    /** Where and when a component lives and was changed: its history, not its state. */
    private val kept = setOf(
        "id", "workspaceId", "lastModifiedAt", "lastModifiedBy", "editedAt", "editedBy",
        "updatedAt", "updatedBy", "updatedVia", "updatedTurn", "revision", "plainText",
    )

    /** Put back into the component's place, not its state: the catalog may be gone since. */
    private val placed = setOf("catalogId")

    /**
     * An entity's state (an agent, tool, skill, function, action or document): each of its
     * changeable properties by name, without its id, workspace and provenance.
     */
    fun of(component: Any, mapper: ObjectMapper): String {
        val held = mapper.createObjectNode()
        // Properties are sorted by name, so the same state always writes the same field order.
        changeable(component).forEach { held.set(it.name, mapper.valueToTree(it.get(component))) }
        return mapper.writeValueAsString(held)
    }

    /** Sets [component]'s changeable properties to what [snapshot] holds; a property it lacks is left as is. */
    fun restore(component: Any, snapshot: String, mapper: ObjectMapper) {
        val held = mapper.readTree(snapshot)
        // The catalog is skipped. A field the snapshot lacks leaves its property untouched rather
        // than nulled.
        changeable(component).filter { it.name !in placed && held.has(it.name) }.forEach {
            // The property's full generic type is used, so lists and maps read back with their
            // element types.
            val type = mapper.typeFactory.constructType(it.returnType.javaType)
            it.setter.call(component, mapper.treeToValue<Any?>(held.get(it.name), type))
        }
    }

    /**
     * Only mutable properties count, and the provenance names in kept are left out.
     */
    private fun changeable(component: Any) = component.javaClass.kotlin.memberProperties
        .filterIsInstance<KMutableProperty1<Any, Any?>>()
        .filter { it.name !in kept }
        .sortedBy { it.name }

    /** A document's content, page settings and language; a snapshot without the language field keeps none. */
    fun documentIn(snapshot: String, mapper: ObjectMapper): DocumentSnapshot {
        val held = mapper.readTree(snapshot)
        // A JSON null and a missing field both read as null.
        fun text(field: String) = held.get(field)?.takeUnless { it.isNull }?.asString()
        // Missing content reads as "". languageKept holds even for an explicit null, which tells a
        // cleared language from one never written.
        return DocumentSnapshot(
            content = text("content") ?: "",
            pageSize = text("pageSize"),
            orientation = text("orientation"),
            margins = text("margins"),
            language = text("language"),
            languageKept = held.has("language"),
        )
    }

    /** A diagram: its name, description, drawing as written and item counts. */
    fun ofDiagram(name: String, description: String?, document: String, nodes: Int, edges: Int, mapper: ObjectMapper): String =
        mapper.writeValueAsString(
            linkedMapOf(
                "name" to name,
                "description" to description,
                "document" to document,
                "nodes" to nodes,
                "edges" to edges,
            ),
        )

    /** The drawing and description a diagram snapshot keeps; a snapshot without the description field keeps none. */
    fun diagramIn(snapshot: String, mapper: ObjectMapper): DiagramSnapshot {
        val held = mapper.readTree(snapshot)
        val description = held.get("description")
        // A missing drawing reads as "". descriptionKept tells an explicit null from a field never
        // written.
        return DiagramSnapshot(
            document = held.path("document").asString(""),
            description = description?.takeUnless { it.isNull }?.asString(),
            descriptionKept = description != null,
        )
    }

    /** The name a snapshot keeps. */
    fun nameIn(snapshot: String, mapper: ObjectMapper): String = mapper.readTree(snapshot).path("name").asString("")
}
