// PLACEHOLDER until issue 8 merges
package io.telrarel.orknux.connector.connection

import org.springframework.stereotype.Component

/** Data access for [WorkspaceConnection]. */
@Component
class WorkspaceConnectionRepository {
    fun findAllById(ids: Iterable<Long>): List<WorkspaceConnection> = emptyList()
}
