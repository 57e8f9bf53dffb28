// PLACEHOLDER until issue 4 merges
package io.telrarel.orknux.server.workspace

import org.springframework.stereotype.Component

/** Data access for [Workspace]. */
@Component
class WorkspaceRepository {
    fun findAllById(ids: Iterable<Long>): List<Workspace> = emptyList()
}
