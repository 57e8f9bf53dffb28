package io.telrarel.orknux.server.chat

import io.telrarel.orknux.server.llm.SessionVisibility
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.graphql.data.method.annotation.SchemaMapping
import org.springframework.stereotype.Controller

/**
 * A person's chats over GraphQL, as the shell and the web use them: start, list and read them,
 * choose who answers and how, and say something while a turn runs. The turn itself streams over
 * REST ([ChatStreamAPI]).
 */
@Controller
class ChatAPI(
    private val chats: ChatService,
    private val visibility: SessionVisibility,
    private val replies: ChatReplies,
    private val sentences: ChatSentences,
) {
    @MutationMapping
    fun startChat(@Argument input: StartChatInput): ChatSessionView = chats.view(chats.start(input))

    @QueryMapping
    fun chatSessions(@Argument workspaceId: Long): List<ChatSessionView> = chats.sidebar(workspaceId).map(chats::view)

    /**
     * Reads by id go through owned, so another person's chat reads as not found.
     */
    @QueryMapping
    fun chatSession(@Argument id: Long): ChatSessionView = chats.view(chats.owned(id))

    @QueryMapping
    fun chatMessages(@Argument id: Long): List<ChatMessageView> = chats.messages(chats.owned(id))

    @QueryMapping
    fun chatReplySuggestions(@Argument id: Long): List<String> = replies.suggestions(chats.owned(id))

    /**
     * What may follow the text typed so far in the chat; null where nothing is offered.
     */
    @QueryMapping
    fun chatCompletion(@Argument id: Long, @Argument typed: String): String? = sentences.continuation(chats.owned(id), typed)

    /** The reasoning efforts a chat may be set to. */
    @SchemaMapping(typeName = "ChatSession", field = "reasoningEfforts")
    fun reasoningEfforts(chat: ChatSessionView): List<String> = ChatService.EFFORTS

    @MutationMapping
    fun chooseChatAgent(@Argument id: Long, @Argument agentId: Long): ChatSessionView = chats.view(chats.chooseAgent(id, agentId))

    @MutationMapping
    fun chooseChatClaudeCode(@Argument id: Long): ChatSessionView = chats.view(chats.chooseClaudeCode(id))

    @MutationMapping
    fun setChatMode(@Argument id: Long, @Argument mode: ChatMode): ChatSessionView = chats.view(chats.setMode(id, mode))

    @MutationMapping
    fun setChatReasoningEffort(@Argument id: Long, @Argument effort: String?): ChatSessionView = chats.view(chats.setEffort(id, effort))

    /**
     * False when no turn runs in the chat; blank text is refused.
     */
    @MutationMapping
    fun postChatMessageDuringTurn(@Argument id: Long, @Argument text: String): Boolean = chats.postDuringTurn(id, text)

    /** Says [text] to the turn running in the chat of session [id]; false where none runs. */
    @MutationMapping
    fun postSessionMessageDuringTurn(@Argument id: Long, @Argument text: String): Boolean {
        // The session is checked for reading before the chat behind it is looked up.
        visibility.requireReadable(id)
        val chat = chats.ofSession(id) ?: return false
        // postDuringTurn checks ownership again, so a readable session of another person's chat
        // still fails as not found.
        return chats.postDuringTurn(requireNotNull(chat.id), text)
    }
}
