/*
 * Serves the GraphQL queries and mutations for connections. Default connections are listed, looked
 * up, created, updated and deleted by admins only, through the connection service. A Slack
 * workspace connection's socket state can be read and its socket reconnected. Each handler checks
 * access before any service call, so a refused caller changes nothing. Audit entries follow only a
 * successful change: default connections are recorded with no workspace, and a Slack reconnect is
 * recorded under the connection's workspace.
 */
package io.telrarel.orknux.server.integration

import io.telrarel.orknux.connector.connection.ConnectionInput
import io.telrarel.orknux.connector.connection.ConnectionPage
import io.telrarel.orknux.connector.connection.ConnectionService
import io.telrarel.orknux.connector.connection.ConnectionType
import io.telrarel.orknux.connector.connection.SlackSockets
import io.telrarel.orknux.connector.connection.WorkspaceConnection
import io.telrarel.orknux.connector.connection.WorkspaceConnectionService
import io.telrarel.orknux.connector.connection.ConnectionView
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.stereotype.Controller

@Controller
class ConnectionAPI(
    private val connections: ConnectionService,
    private val access: WorkspaceAccess,
    private val auditRecorder: WorkspaceAuditRecorder,
    private val workspaceConnections: WorkspaceConnectionService,
    private val slackSockets: SlackSockets,
) {
    @QueryMapping
    fun connections(
        @Argument page: Int?,
        @Argument size: Int?,
        @Argument order: String?,
        @Argument ascending: Boolean?
    ): ConnectionPage {
        access.requireAdmin()
        return connections.connections(page, size, order, ascending)
    }

    @QueryMapping
    fun connection(@Argument id: Long): ConnectionView? {
        access.requireAdmin()
        return connections.connection(id)
    }

    @MutationMapping
    fun createConnection(@Argument input: ConnectionInput): ConnectionView {
        access.requireAdmin()
        // The result carries both the created view and how many existing workspaces received the
        // new default connection.
        val result = connections.createConnection(input)
        val name = result.connection.name
        auditRecorder.record(null, WorkspaceAuditCategory.INTEGRATION, "Default connection $name created")
        if (result.addedToWorkspaces > 0) {
            // Only a nonzero count adds a second entry: 1 gives "added to 1 existing workspace", 3
            // gives "added to 3 existing workspaces".
            val workspaces = if (result.addedToWorkspaces == 1) "workspace" else "workspaces"
            auditRecorder.record(
                null,
                WorkspaceAuditCategory.INTEGRATION,
                "Default connection $name added to ${result.addedToWorkspaces} existing $workspaces"
            )
        }
        return result.connection
    }

    @MutationMapping
    fun updateConnection(@Argument id: Long, @Argument input: ConnectionInput): ConnectionView {
        access.requireAdmin()
        // The old name is read before the update so that a rename can be told apart; if the lookup
        // finds nothing, the plain updated message is used.
        val previous = connections.connection(id)?.name
        val updated = connections.updateConnection(id, input)
        auditRecorder.record(
            null,
            WorkspaceAuditCategory.INTEGRATION,
            if (previous != null && previous != updated.name)
                "Default connection $previous renamed to ${updated.name}"
            else
                "Default connection ${updated.name} updated"
        )
        return updated
    }

    @MutationMapping
    fun deleteConnection(@Argument id: Long): Boolean {
        access.requireAdmin()
        // The name has to be read before deleting; an unknown id returns false without calling
        // delete or recording anything.
        val name = connections.connection(id)?.name ?: return false
        // A failed delete also returns false and leaves no audit entry.
        if (!connections.deleteConnection(id)) return false
        auditRecorder.record(null, WorkspaceAuditCategory.INTEGRATION, "Default connection $name deleted")
        return true
    }

    /** How the Socket Mode link of the workspace's Slack connection [connectionId] stands. */
    @QueryMapping
    fun slackSocket(@Argument connectionId: Long): SlackSocketView {
        // The connection is resolved first, so a missing or non-Slack id is refused before any
        // access check; being able to see the workspace is enough to read the state.
        access.requireVisible(slackConnection(connectionId).workspaceId)
        return SlackSocketView.of(slackSockets.state(connectionId))
    }

    /** Closes the Slack links and opens them again on the next look; the workspace's admins may. */
    @MutationMapping
    fun reconnectSlackSocket(@Argument connectionId: Long): SlackSocketView {
        val connection = slackConnection(connectionId)
        // Reconnecting needs the caller to administer the connection's workspace, rather than the
        // requireAdmin check used for default connections.
        access.requireAdministers(connection.workspaceId)
        // stop and start take no connection id, so the whole socket set is restarted, not only
        // this connection's link; the state returned is read after the restart.
        slackSockets.stop()
        slackSockets.start()
        auditRecorder.record(connection.workspaceId, WorkspaceAuditCategory.INTEGRATION, "Slack link of ${connection.name} reconnected")
        return SlackSocketView.of(slackSockets.state(connectionId))
    }

    /** The workspace connection [id], refused when there is none or it is not a Slack connection. */
    private fun slackConnection(id: Long): WorkspaceConnection {
        // A missing id throws this package's ConnectionNotFoundException and a non-Slack type
        // throws ConnectionNotSlackException, which the integration resolver maps to not-found and
        // bad-request errors.
        val connection = workspaceConnections.workspaceConnection(id) ?: throw ConnectionNotFoundException(id)
        if (connection.type != ConnectionType.SLACK) throw ConnectionNotSlackException(id, connection.name)
        return connection
    }
}
