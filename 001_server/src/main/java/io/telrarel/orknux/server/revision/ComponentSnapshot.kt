package io.telrarel.orknux.server.revision

import tools.jackson.databind.ObjectMapper

/**
 * A component's state as the JSON a revision or a recycle bin entry keeps, and the readers that
 * take it back.
 */
object ComponentSnapshot {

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
        return DiagramSnapshot(
            document = held.path("document").asString(""),
            description = description?.takeUnless { it.isNull }?.asString(),
            descriptionKept = description != null,
        )
    }

    /** The name a snapshot keeps. */
    fun nameIn(snapshot: String, mapper: ObjectMapper): String = mapper.readTree(snapshot).path("name").asString("")

    /** A document's content, page settings and language; a snapshot without the language field keeps none. */
    fun documentIn(snapshot: String, mapper: ObjectMapper): DocumentSnapshot {
        val held = mapper.readTree(snapshot)
        fun text(field: String) = held.get(field)?.takeUnless { it.isNull }?.asString()
        return DocumentSnapshot(
            content = text("content") ?: "",
            pageSize = text("pageSize"),
            orientation = text("orientation"),
            margins = text("margins"),
            language = text("language"),
            languageKept = held.has("language"),
        )
    }
}
