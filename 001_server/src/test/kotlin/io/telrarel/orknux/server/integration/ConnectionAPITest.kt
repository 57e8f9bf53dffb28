package io.telrarel.orknux.server.integration

import io.telrarel.orknux.connector.connection.ConnectionType
import io.telrarel.orknux.connector.connection.WorkspaceConnection
import io.telrarel.orknux.connector.connection.WorkspaceConnectionRepository
import io.telrarel.orknux.connector.connection.WorkspaceConnectionService
import io.telrarel.orknux.server.model.ModelTestSupport.data
import io.telrarel.orknux.server.model.ModelTestSupport.refusal
import io.telrarel.orknux.server.model.ModelTestSupport.workspace
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired

/** Default connections as an administrator keeps them, and their check. */
class ConnectionAPITest : IntegrationSpringTest() {

    @Autowired lateinit var workspaceConnections: WorkspaceConnectionRepository

    @Autowired lateinit var inWorkspaces: WorkspaceConnectionService

    @Test
    fun `a default connection is created into the workspaces that lack its name, listed, read, updated and deleted, and a bad name or URL is refused`() {
        // The second workspace already has its own connection named Wiki, so creating a default
        // Wiki is expected to copy it only into the first workspace.
        val (first, second) = List(2) { workspace(graphql) }
        workspaceConnections.save(WorkspaceConnection(workspaceId = second, name = "Wiki", type = ConnectionType.HTTP, url = "http://127.0.0.1:1/"))
        val create = "mutation(\$i: ConnectionInput!) { createConnection(input: \$i) { id name url secretSet } }"
        // Only secretSet comes back for the secret; the test expects true once a secret is sent.
        val made = data(graphql, create, mapOf("i" to mapOf("name" to "Wiki", "type" to "HTTP", "url" to "http://127.0.0.1:9/wiki", "authType" to "BEARER", "secret" to "s")))["createConnection"] as Map<*, *>
        assertEquals(true, made["secretSet"])
        val copy = inWorkspaces.workspaceConnections(first).single()
        // The copy in the first workspace points back to the default through connectionId. GraphQL
        // returns the id as a string, hence toString().toLong().
        assertEquals(listOf("Wiki", made["id"].toString().toLong()), listOf(copy.name, copy.connectionId))
        // The second workspace's own Wiki is left alone, so its connectionId stays null.
        assertEquals(null, inWorkspaces.workspaceConnections(second).single().connectionId)

        val listed = data(graphql, "{ connections(page: 0, size: 10) { totalElements content { name } } }")["connections"] as Map<*, *>
        // The count is 1 even though a workspace Wiki was saved directly, so only default
        // connections are listed here.
        assertEquals(mapOf("totalElements" to 1, "content" to listOf(mapOf("name" to "Wiki"))), listed)
        // An update that names only the name keeps the url as it was.
        val renamed = data(graphql, "mutation(\$id: ID!) { updateConnection(id: \$id, input: {name: \"Docs\"}) { name url } }", mapOf("id" to made["id"]))
        assertEquals(mapOf("name" to "Docs", "url" to "http://127.0.0.1:9/wiki"), renamed["updateConnection"])
        assertEquals(mapOf("name" to "Docs"), data(graphql, "query(\$id: ID!) { connection(id: \$id) { name } }", mapOf("id" to made["id"]))["connection"])

        assertEquals("ConnectionNameInvalid", refusal(graphql, create, mapOf("i" to mapOf("name" to " ", "url" to "http://127.0.0.1/"))))
        // A URL without a scheme is refused, even with host and port.
        assertEquals("ConnectionUrlInvalid", refusal(graphql, create, mapOf("i" to mapOf("name" to "Bad", "url" to "127.0.0.1:8080"))))
        assertEquals(true, data(graphql, "mutation(\$id: ID!) { deleteConnection(id: \$id) }", mapOf("id" to made["id"]))["deleteConnection"])
        // After a delete the query answers null rather than an error.
        assertEquals(null, data(graphql, "query(\$id: ID!) { connection(id: \$id) { name } }", mapOf("id" to made["id"]))["connection"])
    }

    @Test
    fun `a connection's check answers CONNECTED where its service answers and FAILED where nothing does`() {
        val check = "mutation(\$i: ConnectionInput!) { checkConnectionDraft(input: \$i) { status message } }"
        // This check reaches the Slack server whose address IntegrationSpringTest puts in
        // orknux.slack.api-url. The third argument prints the whole answer when the assertion
        // fails.
        val up = data(graphql, check, mapOf("i" to mapOf("name" to "Slack", "type" to "SLACK", "secret" to IntegrationStandIns.SLACK_TOKEN)))
        assertEquals("CONNECTED", (up["checkConnectionDraft"] as Map<*, *>)["status"], up.toString())
        // Nothing listens on closedPort(), so the check must report FAILED.
        val down = data(graphql, check, mapOf("i" to mapOf("name" to "Gone", "url" to "http://127.0.0.1:${IntegrationStandIns.closedPort()}/")))
        assertEquals("FAILED", (down["checkConnectionDraft"] as Map<*, *>)["status"], down.toString())
    }

    @Test
    fun `a Slack connection's link is shown and reconnected, and another connection has no link to reconnect`() {
        val ws = workspace(graphql)
        val slack = workspaceConnections.save(WorkspaceConnection(workspaceId = ws, name = "Team", type = ConnectionType.SLACK, secret = IntegrationStandIns.SLACK_TOKEN))
        val wiki = workspaceConnections.save(WorkspaceConnection(workspaceId = ws, name = "Wiki", type = ConnectionType.HTTP, url = "http://127.0.0.1:1/"))
        // The socket for a fresh Slack connection is expected to be OFF and not shared.
        assertEquals(mapOf("status" to "OFF", "sharedWithOthers" to false),
            data(graphql, "query(\$c: ID!) { slackSocket(connectionId: \$c) { status sharedWithOthers } }", mapOf("c" to slack.id))["slackSocket"])
        val reconnect = "mutation(\$c: ID!) { reconnectSlackSocket(connectionId: \$c) { status } }"
        // Reconnecting still answers OFF in this setup.
        assertEquals(mapOf("status" to "OFF"), data(graphql, reconnect, mapOf("c" to slack.id))["reconnectSlackSocket"])
        assertEquals("ConnectionNotSlack", refusal(graphql, reconnect, mapOf("c" to wiki.id)))
        // An id that matches no connection gets its own code, distinct from ConnectionNotSlack.
        assertEquals("ConnectionNotFound", refusal(graphql, reconnect, mapOf("c" to 999999)))
    }
}
