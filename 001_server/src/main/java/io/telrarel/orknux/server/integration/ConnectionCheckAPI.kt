package io.telrarel.orknux.server.integration

import io.telrarel.orknux.connector.connection.ConnectionInput
import io.telrarel.orknux.connector.connection.ConnectionService
import io.telrarel.orknux.server.security.WorkspaceAccess
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.stereotype.Controller

/** Checks a default connection as an administrator is writing it, before it is saved. */
@Controller
class ConnectionCheckAPI(
    private val connections: ConnectionService,
    private val access: WorkspaceAccess,
) {
    @MutationMapping
    fun checkConnectionDraft(@Argument input: ConnectionInput): ConnectionDraftCheck {
        access.requireAdmin()
        val result = connections.checkConnectionDraft(input)
        return ConnectionDraftCheck(result.outcome, result.message)
    }
}
