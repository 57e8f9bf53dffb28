package io.telrarel.orknux.server.diagram

import org.springframework.stereotype.Service

/**
 * Full-text search over a workspace's diagrams.
 * Matches the query (case-insensitive, collapsed whitespace) against these surfaces:
 *
 *  - **diagram names** -> score 1.5 / 3.5, **descriptions** -> score 3.2 / 4.8
 *  - **node labels + notes** -> score 0 .. 5
 *  - **edge labels** -> score 2.5 / 4.5
 *
 * Only match locations are returned, never a full node dump. Nodes and edges are narrowed by one
 * LIKE query each; the ranking happens in memory.
 *
 * Ranking is deterministic. The node layers, best to worst:
 *
 *  1. exact label (0)
 *  2. label starts with the query (1)
 *  3. label contains the phrase (2)
 *  4. all words present in the label (3)
 *  5. phrase in the notes (4)
 *  6. all words present in label or notes (5)
 *
 * Returns at most `most` hits (at least one), so the answer stays small no matter how big the diagram:
 * we return LOCATIONS, not contents.
 */
@Service
class DiagramSearch(
    private val catalogs: DiagramCatalogRepository,
    private val diagrams: DiagramRepository,
    private val nodes: DiagramNodeRepository,
    private val edges: DiagramEdgeRepository,
) {
    private companion object {
        const val SNIPPET = 160
    }

    /**
     * Search the workspace. Limit to one diagram with `diagramId`. Only the `most` best hits
     * are returned, ranked best-first, ties broken deterministically by updated-first workspace order.
     */
    fun search(
        workspaceId: Long,
        query: String,
        diagramId: Long?,
        most: Int,
    ): List<DiagramHit> {
        val phrase =
            query
                .trim()
                .lowercase()
                .replace(Regex("\\s+"), " ")
        if (phrase.isEmpty()) return emptyList()
        // A phrase of only spaces was already rejected above, so this list holds at least one word
        // and maxBy below cannot throw.
        val words = phrase.split(' ').filter { it.isNotEmpty() }.distinct()

        val diagramList =
            diagrams.findByWorkspaceIdOrderByUpdatedAtDescIdDesc(workspaceId).filter {
                diagramId == null || it.id == diagramId
            }
        // A diagramId outside the workspace yields an empty list here, so no other workspace's
        // rows are ever queried.
        if (diagramList.isEmpty()) return emptyList()

        // Workspace order (updated_at DESC, id DESC) = tie-break order: the most recently
        // touched diagram wins an exact tie.
        val order = diagramList.mapIndexed { i, d -> requireNotNull(d.id) to i }.toMap()
        val byId = diagramList.associateBy { requireNotNull(it.id) }
        val catalogNames = catalogs.findByWorkspaceIdOrderByNameAsc(workspaceId).associate { it.id to it.name }

        // Narrowing LIKE pattern on the LONGEST word. It CAN over-fetch (e.g. "not" inside
        // "notation"): harmless, because every row is re-scored in Kotlin and a false-positive
        // cannot slip into the result.
        val needle = "%" + like(words.maxBy { it.length }) + "%"
        val ids = order.keys

        // (rank, hit): lower rank is better; the diagram order keeps equal layers deterministic.
        val ranked = mutableListOf<Pair<Double, DiagramHit>>()

        // Level 1: node labels + notes. Labels score 0..3, the notes fallback 4..5.
        for (n in nodes.matching(ids, needle)) {
            // Both sides are lowercased because phrase and words are lowercase; the original text
            // is kept for the snippet.
            val label = n.label.lowercase()
            val nt = n.notes?.lowercase().orEmpty()
            when {
                label == phrase -> {
                    addHit(byId, ranked, order, catalogNames, 0.0, diagramId = n.diagramId, field = "label", snippet = n.label, node = n)
                }

                label.startsWith(phrase) -> {
                    addHit(byId, ranked, order, catalogNames, 1.0, diagramId = n.diagramId, field = "label", snippet = n.label, node = n)
                }

                label.contains(phrase) -> {
                    addHit(byId, ranked, order, catalogNames, 2.0, diagramId = n.diagramId, field = "label", snippet = n.label, node = n)
                }

                words.all { label.contains(it) } -> {
                    addHit(byId, ranked, order, catalogNames, 3.0, diagramId = n.diagramId, field = "label", snippet = n.label, node = n)
                }

                nt.contains(phrase) -> {
                    addHit(byId, ranked, order, catalogNames, 4.0, diagramId = n.diagramId, field = "notes", snippet = around(n.notes.orEmpty(), phrase), node = n)
                }

                words.all { label.contains(it) || nt.contains(it) } -> {
                    // Reaching this branch means every word is in the label or the notes, yet the
                    // phrase is not in the notes. This first() throws if every word sits in the
                    // label only, because the label branch above catches that case.
                    val w = words.first { nt.contains(it) }
                    addHit(byId, ranked, order, catalogNames, 5.0, diagramId = n.diagramId, field = "notes", snippet = around(n.notes.orEmpty(), w), node = n)
                }
            }
        }

        // Level 2: edge labels, scored 2.5 / 4.5.
        for (e in edges.matching(ids, needle)) {
            // Edges without a label can never match and are skipped.
            val rawLabel = e.label ?: continue
            val el = rawLabel.lowercase()
            when {
                el.contains(phrase) -> {
                    addHit(byId, ranked, order, catalogNames, 2.5, diagramId = e.diagramId, field = "edge", snippet = e.label ?: "", edge = e)
                }

                words.all { el.contains(it) } -> {
                    addHit(byId, ranked, order, catalogNames, 4.5, diagramId = e.diagramId, field = "edge", snippet = e.label ?: "", edge = e)
                }
            }
        }

        // Level 3: diagram names (1.5 / 3.5) and descriptions (3.2 / 4.8).
        for (d in diagramList) {
            val name = d.name.lowercase()
            if (name.contains(phrase) || words.all { name.contains(it) }) {
                // Phrase in the name ranks 1.5, ahead of node prefix matches (1.0 excepted);
                // scattered words only 3.5.
                val m = if (name.contains(phrase)) 1.5 else 3.5
                addHit(byId, ranked, order, catalogNames, m, diagramId = requireNotNull(d.id), field = "name", snippet = d.name, node = null)
            }
            d.description?.lowercase()?.let { desc ->
                when {
                    desc.contains(phrase) -> {
                        addHit(byId, ranked, order, catalogNames, 3.2, diagramId = requireNotNull(d.id), field = "description", snippet = around(d.description.orEmpty(), phrase), node = null)
                    }

                    // The any() condition stops a description hit when every word matched only the
                    // name, which would otherwise leave first() below without a word to find.
                    words.all { desc.contains(it) || name.contains(it) } && words.any { desc.contains(it) } -> {
                        val w = words.first { desc.contains(it) }
                        addHit(byId, ranked, order, catalogNames, 4.8, diagramId = requireNotNull(d.id), field = "description", snippet = around(d.description.orEmpty(), w), node = null)
                    }
                }
            }
        }

        return ranked
            .sortedBy { it.first }
            .take(most.coerceAtLeast(1))
            .map { it.second }
    }

    /** ~SNIPPET chars around the first occurrence, whitespace collapsed, ellipses where cut. */
    private fun around(
        notes: String,
        lowerNeedle: String,
    ): String {
        // A needle that is not found falls back to index 0, so the snippet starts at the head of
        // the text.
        val at = notes.lowercase().indexOf(lowerNeedle).coerceAtLeast(0)
        // The window begins a third of SNIPPET before the match, about 53 chars of lead-in: a
        // match at 200 gives start 147 and end 307.
        val start = (at - SNIPPET / 3).coerceAtLeast(0)
        val end = (start + SNIPPET).coerceAtMost(notes.length)
        val cut = notes.substring(start, end).replace(Regex("\\s+"), " ").trim()
        return (if (start > 0) "…" else "") + cut + (if (end < notes.length) "…" else "")
    }

    /** Turns each SQL LIKE wildcard in a word into `_`, which also matches the literal character. */
    private fun like(word: String): String = word.replace("%", "_")

    @Suppress("LongParameterList")
    private fun addHit(
        byId: Map<Long, Diagram>,
        ranked: MutableList<Pair<Double, DiagramHit>>,
        order: Map<Long, Int>,
        catalogNames: Map<Long?, String?>,
        rank: Double,
        diagramId: Long,
        field: String,
        snippet: String,
        node: DiagramNode? = null,
        edge: DiagramEdge? = null,
    ) {
        // getValue cannot miss: every diagramId comes from nodes or edges fetched with ids, or
        // from diagramList itself.
        val d = byId.getValue(diagramId)
        // The diagram's position in workspace order is added as a fraction of a rank, so a tie
        // within one layer goes to the more recently updated diagram. Example: rank 2.0 in the
        // third diagram (index 2) becomes 2.0002. This only keeps layers apart while there are
        // fewer than 10,000 diagrams per 0.1 gap; 2.5 vs 2.4999 would need 1,000+ diagrams before
        // 2.0 + index/10,000 reaches 2.5.
        val r = rank + order.getValue(diagramId).toDouble() / 10_000.0
        ranked +=
            r to
            DiagramHit(
                diagramId,
                d.name,
                catalogNames[d.catalogId] ?: "",
                field,
                node?.key,
                node?.label,
                edge?.key,
                snippet,
            )
    }
}
