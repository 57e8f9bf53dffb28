package io.telrarel.orknux.server.design

import org.springframework.stereotype.Component

import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.ObjectNode

/**
 * Linki do konkretnych dokumentów — ich żywa nazwa z bazy i odpowiedź
 * na pytanie, co linkuje do czego.
 */
@Component
class DocumentLinks(private val documents: DesignDocumentRepository) {

    /**
     * Wpisuje żywą nazwę dokumentu do każdego linku; link do dokumentu spoza
     * obszaru albo nieistniejącego dostaje znacznik `missing`.
     */
    fun named(doc: ObjectNode, workspaceId: Long): ObjectNode {
        // With no links the tree is returned untouched and the repository is never queried.
        val ids = linksIn(doc)
        if (ids.isEmpty()) return doc
        val names = here(workspaceId, ids)
        namedWalk(names, doc)
        return doc
    }

    /** Nazwy dokumentów o podanych id — tylko tych z danego obszaru. */
    fun here(workspaceId: Long, ids: Collection<Long>): Map<Long, String> {
        if (ids.isEmpty()) return emptyMap()
        // Ids from another workspace are dropped here, so their links end up marked missing rather
        // than showing a foreign name.
        return documents.findAllById(ids)
            .filter { it.workspaceId == workspaceId }
            .associate { requireNotNull(it.id) to it.name }
    }

    /**
     * Które dokumenty obszaru linkują do tego, posortowane po nazwie. Baza
     * wybiera wstępnie treści zawierające [NODE], a odczyt treści idzie z zewnątrz.
     */
    fun mentionedBy(
        workspaceId: Long,
        id: Long,
        read: (DesignDocument) -> JsonNode,
    ): List<DesignDocument> =
        documents.findByWorkspaceIdAndContentContaining(workspaceId, NODE)
            .filter { it.id != id && linksIn(read(it)).contains(id) }
            .sortedBy { it.name.lowercase() }

    /** Id dokumentów, do których linkuje drzewo. */
    fun linksIn(doc: JsonNode): Set<Long> {
        // Insertion order keeps ids in the order they appear in the tree, and duplicates collapse
        // to one.
        val found = LinkedHashSet<Long>()
        linksInWalk(found, doc)
        return found
    }

    /**
     * A documentLink node is treated as a leaf: its own content is never walked.
     */
    private fun namedWalk(names: Map<Long, String>, node: JsonNode) {
        if (node.path("type").asText("") == "documentLink") {
            val attrs = node.path("attrs") as? ObjectNode ?: return
            val name = names[attrs.path("document").asLong(0L)]
            // A found name also clears an earlier missing flag, so running this again after the
            // target reappears leaves the link consistent.
            if (name != null) attrs.put("name", name).remove("missing") else attrs.put("missing", true)
            return
        }
        val inner = node.path("content")
        var at = 0
        val size = inner.size()
        while (at < size) {
            namedWalk(names, inner[at])
            at++
        }
    }

    /**
     * Ids of zero or below, including absent or non-numeric document attributes read as 0, are
     * skipped.
     */
    private fun linksInWalk(found: LinkedHashSet<Long>, node: JsonNode) {
        if (node.path("type").asText("") == "documentLink")
            node.path("attrs").path("document").asLong(0L).takeIf { it > 0 }?.let { found.add(it) }
        val inner = node.path("content")
        var at = 0
        val size = inner.size()
        while (at < size) {
            linksInWalk(found, inner[at])
            at++
        }
    }

    /**
     * The substring filter in the query only narrows candidates; mentionedBy still parses each
     * content to confirm a real link.
     */
    companion object {
        // Fragment JSON-u treści, po którym baza wstępnie wybiera dokumenty z linkami.
        const val NODE = "\"documentLink\""
    }
}
