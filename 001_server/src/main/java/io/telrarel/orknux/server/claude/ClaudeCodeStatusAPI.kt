package io.telrarel.orknux.server.claude

import io.telrarel.orknux.server.chat.ChatMessageEmptyException
import io.telrarel.orknux.server.device.DeviceKind
import io.telrarel.orknux.server.device.DeviceLinks
import io.telrarel.orknux.server.security.WorkspaceAccess
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Controller

/**
 * Chat with the Claude Code agents you have running on your own
 * computers. Whether yours is connected is the presence in
 * [DeviceLinks].
 */
@Controller
class ClaudeCodeStatusAPI(
    private val bridge: ClaudeCodeChats,
    private val links: DeviceLinks,
    private val access: WorkspaceAccess,
) {

    @MutationMapping
    fun askClaudeCode(
        @Argument workspaceId: Long,
        @Argument label: String?,
        @Argument path: String?,
        @Argument messages: List<ClaudeCodeTurnInput>,
    ): ClaudeCodeAnswer {
        // You can only ask about workspaces you can see, and the question
        // goes to *your* agent.
        access.requireVisible(workspaceId)
        // Fails the mutation when there is no authentication, since the question must go to a
        // named person's agent.
        val asked = requireNotNull(SecurityContextHolder.getContext().authentication?.name) {
            "Nobody is signed in."
        }
        // Only the last non-blank message that isn't the assistant's is sent.
        val question = messages.lastOrNull { it.role != "assistant" && it.content.isNotBlank() }
            ?: throw ChatMessageEmptyException()
        return ClaudeCodeAnswer(
            bridge.askAbout(asked, workspaceId, label, path, question.content),
        )
    }

    @QueryMapping
    fun claudeCodeChat(): ClaudeCodeChatStatus {
        val availability = bridge.availability()
        // Signed-out callers still get availability, just with connected false.
        val asked = SecurityContextHolder.getContext().authentication?.name
        // Connected means a presence exists for this user's Claude link, not whether the bridge is
        // available.
        val connected = asked != null && links.presence(asked, DeviceKind.CLAUDE) != null
        return ClaudeCodeChatStatus(availability.available, availability.reason, connected)
    }
}
