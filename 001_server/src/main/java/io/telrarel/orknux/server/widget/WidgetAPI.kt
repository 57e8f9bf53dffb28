package io.telrarel.orknux.server.widget

import io.telrarel.orknux.server.chat.ChatOwnership
import io.telrarel.orknux.server.chat.ChatSession
import io.telrarel.orknux.server.chat.ChatSessionNotFoundException
import io.telrarel.orknux.server.chat.ChatSessionRepository
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import org.springframework.data.repository.findByIdOrNull
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.stereotype.Controller

/**
 * The panel's verbs on a chat's widgets: list them, act on one, remove one.
 * Every mutation is recorded in the workspace audit.
 */
@Controller
class WidgetAPI(
    private val chats: ChatSessionRepository,
    private val ownership: ChatOwnership,
    private val widgets: Widgets,
    private val widgetRows: ChatWidgetRepository,
    private val auditRecorder: WorkspaceAuditRecorder,
) {
    @QueryMapping
    fun chatWidgets(
        @Argument chatId: Long,
    ): List<WidgetView> = widgets.list(owned(chatId).id!!)

    @MutationMapping
    fun actOnChatWidget(
        @Argument id: Long,
        @Argument action: String,
    ): WidgetView {
        val chat = chatOf(id)
        // The action is normalised before dispatch, so " Pause " matches "pause".
        val done = widgets.act(chat, id, action.trim().lowercase())
        // Recorded only after the action succeeds; a refusal throws first and writes no audit
        // line.
        auditRecorder.record(
            chat.workspaceId,
            WorkspaceAuditCategory.CHAT,
            "Widget '${done.label}' in chat ${chat.id}: ${action.lowercase()}",
        )
        return done
    }

    @MutationMapping
    fun removeChatWidget(
        @Argument id: Long,
    ): Boolean {
        val chat = chatOf(id)
        // The label comes from the removed row, since the widget is gone afterwards.
        val gone = widgets.remove(chat, id)
        auditRecorder.record(
            chat.workspaceId,
            WorkspaceAuditCategory.CHAT,
            "Widget '${gone.label}' removed from chat ${chat.id}",
        )
        return true
    }

    /** Resolves [chatId] and asserts the caller owns it. */
    private fun owned(chatId: Long): ChatSession =
        chats
            .findByIdOrNull(chatId)
            ?.also { ownership.requireOwn(it) }
            ?: throw ChatSessionNotFoundException(chatId)

    /**
     * Widget id → its owned chat. A widget in a chat you do not own is
     * `ChatWidgetNotFound`, not forbidden — same stance as a missing one.
     */
    private fun chatOf(widgetId: Long): ChatSession {
        // A missing widget, a missing chat and an unowned chat all raise the same exception, so
        // callers cannot tell them apart.
        val widget =
            widgetRows.findByIdOrNull(widgetId) ?: throw ChatWidgetNotFoundException(widgetId)
        val chat =
            chats.findByIdOrNull(widget.chatSessionId) ?: throw ChatWidgetNotFoundException(widgetId)
        // Ownership is checked without throwing here, so the refusal stays a not-found rather than
        // the owner check's own error.
        if (!ownership.owns(chat)) throw ChatWidgetNotFoundException(widgetId)
        return chat
    }
}
