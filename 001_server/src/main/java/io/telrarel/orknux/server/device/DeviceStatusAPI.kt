package io.telrarel.orknux.server.device

import io.telrarel.orknux.server.claude.ClaudeCodeChats
import io.telrarel.orknux.server.mcp.McpClientSessionRepository
import io.telrarel.orknux.server.mcp.McpSessions

import java.time.OffsetDateTime

import org.springframework.beans.factory.ObjectProvider
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Controller

/**
 * What the signed-in person needs to know about the clients that act for them - whether each kind is
 * connected, and how to connect one if it is not.
 */
@Controller
class DeviceStatusAPI(
    private val links: DeviceLinks,
    private val claudeCode: ObjectProvider<ClaudeCodeChats>,
    // Sessions of MCP clients, checked for a recently seen open one.
    private val mcpSessions: McpClientSessionRepository,
    private val mcpRecorder: McpSessions,
) {

    @QueryMapping
    fun myDevices(): MyDevices {
        // The signed-in person, if any.
        val user = SecurityContextHolder.getContext().authentication?.name

        val browser = status(user, DeviceKind.BROWSER)
        val desktop = status(user, DeviceKind.DESKTOP)
        val claude = status(user, DeviceKind.CLAUDE)

        // Every listed computer is reported as connected with no version; nobody signed in gives
        // an empty list.
        val computers = user?.let { links.computers(it, DeviceKind.DESKTOP).map { pairing ->
            DeviceStatus(connected = true, client = pairing.system, version = null,
                installUrl = DeviceKind.DESKTOP.installUrl, name = pairing.name)
        } } ?: emptyList()
        // Whether a chat with Claude Code is available.
        val cc = claudeCode.getObject()
        // Connected means an open MCP session seen within the last connectedMinutes minutes.
        val mcpConnected = user?.let {
            // With connectedMinutes of 5 and now 12:00, only a session last seen after 11:55
            // counts as connected.
            val mcpFreshSince = OffsetDateTime.now().minusMinutes(mcpRecorder.connectedMinutes())
            mcpSessions.existsByUsernameIgnoreCaseAndEndedAtIsNullAndLastSeenAtAfter(it, mcpFreshSince)
        } ?: false

        // Each field is false or not connected when nobody is signed in, except claudeCodeChat,
        // which comes from availability() regardless of user.
        return MyDevices(
            browser = browser,
            desktop = desktop,
            claudeCode = claude,
            computers = computers,
            claudeCodeChat = cc.availability().available,
            mcpConnected = mcpConnected,
        )
    }

    /**
     * Connected only when presence returns a record for this person and kind; client and version
     * come from that record, and installUrl is always filled so the person can be told where to
     * get it.
     */
    private fun status(user: String?, kind: DeviceKind): DeviceStatus {
        val presence = user?.let { links.presence(it, kind) }
        return DeviceStatus(
            connected = presence != null,
            client = presence?.client,
            version = presence?.version,
            installUrl = kind.installUrl,
        )
    }

}
