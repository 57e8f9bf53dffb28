package io.telrarel.orknux.server.integration

import io.telrarel.orknux.connector.connection.ConnectionInput
import io.telrarel.orknux.connector.connection.ConnectionService
import io.telrarel.orknux.connector.connection.WorkspaceConnectionService
import io.telrarel.orknux.server.security.WorkspaceAccess
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.stereotype.Controller

/** Checks a default connection as an administrator is writing it, before it is saved, and a workspace's saved one. */
@Controller
class ConnectionCheckAPI(
    private val connections: ConnectionService,
    private val access: WorkspaceAccess,
    private val workspaceConnections: WorkspaceConnectionService,
) {
    @MutationMapping
    fun checkConnectionDraft(@Argument input: ConnectionInput): ConnectionDraftCheck {
        // A draft belongs to no workspace yet, so an installation administrator is required rather
        // than a workspace one.
        access.requireAdmin()
        val result = connections.checkConnectionDraft(input)
        return ConnectionDraftCheck(result.outcome, result.message)
    }

    @MutationMapping
    fun checkConnection(@Argument id: Long): ConnectionDraftCheck {
        // The saved connection is loaded first because its workspace decides who may check it; an
        // unknown id is refused before any access check.
        val connection = workspaceConnections.workspaceConnection(id) ?: throw ConnectionNotFoundException(id)
        access.requireAdministers(connection.workspaceId)
        val result = connections.checkConnection(connection)
        return ConnectionDraftCheck(result.outcome, result.message)
    }
}
