// PLACEHOLDER until issue 4 merges
package io.telrarel.orknux.server.workspace

import org.springframework.stereotype.Repository

/** The workspaces; none are kept until issue 4 brings their table. */
@Repository
class WorkspaceRepository {
    fun findAll(): List<Workspace> = emptyList()
}
