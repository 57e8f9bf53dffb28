package io.telrarel.orknux.connector.connection

import org.springframework.data.domain.Sort
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service

/** A workspace's own connections, as agents, revisions and the recycle bin look them up. */
@Service
class WorkspaceConnectionService(
    private val connections: WorkspaceConnectionRepository,
) {
    /**
     * Looked up by id alone, in any workspace; null when there is none.
     */
    fun workspaceConnection(id: Long): WorkspaceConnection? = connections.findByIdOrNull(id)

    /** The workspace's connections by name. */
    fun workspaceConnections(workspaceId: Long): List<WorkspaceConnection> =
        connections.findByWorkspaceId(workspaceId, Sort.by("name"))
}
