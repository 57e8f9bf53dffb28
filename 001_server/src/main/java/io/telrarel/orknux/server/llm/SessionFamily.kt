/*
 * Lists the ids of sessions linked to a given session through parentSessionId. It climbs to the
 * topmost reachable ancestor, then walks its descendants level by level. Both walks stop after 8
 * levels, and the downward walk also stops starting new levels once 100 ids are seen.
 */
package io.telrarel.orknux.server.llm

import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service

@Service
class SessionFamily(private val sessions: LlmSessionRepository) {

    fun of(sessionId: Long): List<Long> = listOf(sessionId) + relativesOf(sessionId)

    fun relativesOf(sessionId: Long): List<Long> {
        val ancestors = ancestorsOf(sessionId)
        // With no parent, the session itself is the root.
        val root = ancestors.lastOrNull() ?: sessionId
        val seen = mutableSetOf(root)
        val below = mutableListOf<Long>()
        // Breadth-first walk down from the oldest known ancestor, bounded in depth and family size
        var frontier = listOf(root)
        var depth = 0
        while (frontier.isNotEmpty() && depth < ANCESTOR_DEPTH && seen.size < MOST_IN_FAMILY) {
            frontier = sessions.findByParentSessionIdInOrderByIdAsc(frontier)
                .mapNotNull { it.id }
                .filter { seen.add(it) }
            below += frontier
            depth++
        }
        // Ancestors come first, nearest parent first, then descendants by level, with the session
        // itself removed.
        return (ancestors + below).filter { it != sessionId }.distinct()
    }

    fun ancestorsOf(sessionId: Long): List<Long> {
        val chain = mutableListOf<Long>()
        var parent = sessions.findByIdOrNull(sessionId)?.parentSessionId
        var depth = 0
        while (parent != null && depth < ANCESTOR_DEPTH) {
            chain += parent
            parent = sessions.findByIdOrNull(parent)?.parentSessionId
            depth++
        }
        return chain
    }

    private companion object {
        const val ANCESTOR_DEPTH = 8
        const val MOST_IN_FAMILY = 100
    }
}
