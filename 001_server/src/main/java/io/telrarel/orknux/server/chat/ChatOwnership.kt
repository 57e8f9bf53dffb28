package io.telrarel.orknux.server.chat

import io.telrarel.orknux.server.security.WorkspaceAccess
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Component

/**
 * A chat is its person's alone: another person, even one who sees the workspace, is told there is
 * no such chat, so that chats can't be found by trying ids.
 */
@Component
class ChatOwnership(private val access: WorkspaceAccess) {

    /** The signed-in person's name, or "" when nobody is signed in. */
    fun person(): String = if (access.signedIn()) SecurityContextHolder.getContext().authentication?.name.orEmpty() else ""

    /**
     * Both must hold: the chat is the person's, and its workspace is still visible to them.
     */
    fun owns(chat: ChatSession): Boolean = chat.userId == person() && access.canSee(chat.workspaceId)

    fun requireOwn(chat: ChatSession): ChatSession {
        // A signed-out caller is refused before ownership is weighed.
        access.requireSignedIn()
        if (!owns(chat)) throw ChatSessionNotFoundException(requireNotNull(chat.id))
        return chat
    }
}
