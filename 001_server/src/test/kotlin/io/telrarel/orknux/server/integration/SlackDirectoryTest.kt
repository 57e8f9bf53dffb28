package io.telrarel.orknux.server.integration

import io.telrarel.orknux.connector.connection.ConnectionType
import io.telrarel.orknux.connector.connection.SlackDirectory
import io.telrarel.orknux.connector.connection.WorkspaceConnection
import io.telrarel.orknux.connector.connection.WorkspaceConnectionRepository
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired

/** Members' names read through SlackDirectory from the Slack stand-in, as usage tracking asks for them. */
class SlackDirectoryTest : IntegrationSpringTest() {

    @Autowired lateinit var slack: SlackDirectory

    @Autowired lateinit var connections: WorkspaceConnectionRepository

    @Test
    fun `a member's display name is read, else the real name, and an unknown member has none`() {
        // memberName takes the saved connection's id, so the connection must be stored first to
        // get one.
        val connection = connections.save(WorkspaceConnection(workspaceId = 301, name = "Slack", type = ConnectionType.SLACK, secret = IntegrationStandIns.SLACK_TOKEN))
        val id = connection.id!!
        // The display name is preferred, the real name is used when the display name is empty, and
        // an unknown member gives null.
        assertEquals(listOf("Ada", "Grace Hopper", null), listOf("U01ADA", "U02GRACE", "U09NOBODY").map { slack.memberName(id, it) })
    }
}
