/*
 * Decides whether the caller may read an agent session. Keys outside the chat namespace are open
 * to all; chat-namespaced keys are readable by admins, by a reader scoped to the same
 * conversation, or by the signed-in user who owns that conversation in the session's workspace.
 * reader() captures the caller once, mayRead applies the rule to each session, and readable and
 * requireReadable fetch a session by id and check it. READABLE_SQL states the same rule for query
 * filtering, so the two must change together.
 */
package io.telrarel.orknux.server.llm

import io.telrarel.orknux.server.chat.ChatSessionRepository
import io.telrarel.orknux.server.security.WorkspaceAccess
import org.springframework.data.repository.findByIdOrNull
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Component

/** Decides which agent sessions the current caller may read. */
@Component
class SessionVisibility(
    private val access: WorkspaceAccess,
    private val sessions: LlmSessionRepository,
    private val chats: ChatSessionRepository,
) {

    /**
     * Builds the reader from the security context. `within` names a session whose conversation
     * namespace the reader also gets; that namespace is empty when the session is missing or its
     * key is not a chat key.
     */
    fun reader(within: Long? = null): SessionReader {
        val admin = access.isAdmin()
        val person = if (access.signedIn()) SecurityContextHolder.getContext().authentication?.name.orEmpty() else ""
        val chat = within
            ?.let { sessions.findByIdOrNull(it) }
            ?.let { chatOf(it.sessionKey) }
            .orEmpty()
        return SessionReader(admin, person, chat)
    }

    /** Keys outside the chat namespace are readable by everyone; chat keys only by their owner. */
    fun mayRead(session: LlmSession, reader: SessionReader = reader()): Boolean {
        if (reader.everyone) return true

        val chat = chatOf(session.sessionKey) ?: return true
        // A reader scoped to chat:X may read chat:X and any chat:X:... key, because chatOf trims
        // both to the same namespace.
        if (reader.chat.isNotEmpty() && reader.chat == chat) return true
        if (reader.person.isEmpty()) return false

        // Strips the prefix to get the conversation id, and the owner must match both the
        // session's workspace and the caller's user name.
        val owner = chats.findByConversationId(chat.removePrefix(CHAT_KEY_START))
        return owner != null &&
            owner.workspaceId == session.workspaceId &&
            owner.userId == reader.person
    }

    fun readable(id: Long): LlmSession? {
        val s = sessions.findByIdOrNull(id) ?: return null
        return s.takeIf { access.canSee(it.workspaceId) && mayRead(it) }
    }

    /** Collapse unavailable and unreadable to the same not-found answer. */
    fun requireReadable(id: Long): LlmSession {
        val s = sessions.findByIdOrNull(id) ?: throw LlmSessionNotFoundException(id)
        access.requireVisible(s.workspaceId)
        if (!mayRead(s)) throw LlmSessionNotFoundException(id)
        return s
    }

    companion object {
        private const val CHAT_KEY_START = "chat:"
        private const val CHAT_KEY_LENGTH = "chat:".length + 36

        const val CHAT_KEY_LIKE = "${CHAT_KEY_START}________-____-____-____-____________%"

        @Suppress("LongLine")
        const val READABLE_SQL = """
            (
              :everyone = true
              or s.sessionKey not like '$CHAT_KEY_LIKE'
              or (:chat <> '' and (s.sessionKey = :chat or s.sessionKey like concat(:chat, ':%')))
              or exists (
                select c.id from io.telrarel.orknux.server.chat.ChatSession c
                where c.workspaceId = s.workspaceId
                  and c.userId = :person
                  and (
                    s.sessionKey = concat('$CHAT_KEY_START', c.conversationId)
                    or s.sessionKey like concat('$CHAT_KEY_START', c.conversationId, ':%')
                  )
              )
            )
        """

        /** Return the single namespace every key for one conversation belongs to. */
        fun chatOf(key: String): String? {
            // Accepts only keys of at least the prefix plus 36 characters, with dashes where a
            // canonical UUID has them. For example, chat:<uuid>:step1 yields chat:<uuid>.
            if (key.length < CHAT_KEY_LENGTH || !key.startsWith(CHAT_KEY_START)) return null
            if (listOf(13, 18, 23, 28).any { key[it] != '-' }) return null

            return key.substring(0, CHAT_KEY_LENGTH)
        }
    }
}
