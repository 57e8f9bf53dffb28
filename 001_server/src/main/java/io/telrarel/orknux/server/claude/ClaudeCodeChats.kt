package io.telrarel.orknux.server.claude

import io.telrarel.orknux.connector.model.Hangup
import io.telrarel.orknux.server.chat.ChatGeneration
import io.telrarel.orknux.server.chat.ChatGenerations
import io.telrarel.orknux.server.chat.ChatService
import io.telrarel.orknux.server.chat.ChatSession
import io.telrarel.orknux.server.chat.ChatSessionRepository
import io.telrarel.orknux.server.device.DeviceCommand
import io.telrarel.orknux.server.device.DeviceKind
import io.telrarel.orknux.server.device.DeviceLinks
import io.telrarel.orknux.server.security.WebProperties
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.math.min

/**
 * The server's side of a conversation that is answered by the user's own Claude Code.
 *
 * A message is left for the user's Claude Code and its reply is waited for. A permission question from Claude Code is put in front of the user as text, and answered with yes or no followed by the request id.
 */
@Service
class ClaudeCodeChats(
    private val links: DeviceLinks,
    private val chats: ChatSessionRepository,
    private val service: ChatService,
    private val generations: ChatGenerations,
    private val tuning: Tuning,
    private val mapper: ObjectMapper,
    private val web: WebProperties,
) {

    private val log = LoggerFactory.getLogger(javaClass)

    // Place keyed replies that are being waited for. The value carries the user so that one user's answer cannot be written into another user's open chat.
    private val waiting = ConcurrentHashMap<String, Pair<String, CompletableFuture<String>>>()
    // Permission requests that are still open, mapped to the user and the place they were asked in.
    private val permissions = ConcurrentHashMap<String, Pair<String, String>>()

    /**
     * Where the last message from each user went, so that a permission question from Claude Code can be put in front of them there.
     */
    private val lastPlace = ConcurrentHashMap<String, String>()

    /**
     * Overrides [availability] when set.
     */
    internal var forceAvailable: Boolean? = null

    fun availability(): ClaudeCodeAvailability {
        // When forced off, the reason is UNAVAILABLE; when forced on, there is no reason.
        forceAvailable?.let { return ClaudeCodeAvailability(it, if (it) null else UNAVAILABLE) }
        // Otherwise assumed available.
        return ClaudeCodeAvailability(true, null)
    }

    /**
     * True when this chat is answered by the user's own Claude Code.
     */
    fun isClaudeCode(chat: ChatSession): Boolean = chat.answeredBy == "CLAUDE_CODE"

    fun connected(user: String): Boolean = links.presence(user, DeviceKind.CLAUDE) != null

    /**
     * Offer the query to the user's own Claude Code, and wait for the reply.
     *
     * Returns the full reply, or, at the limit, says that it is still on its way. A permission question is returned as text of its own; the answer to it comes back as the next message.
     */
    fun ask(chat: ChatSession, text: String, hangup: Hangup): String {
        // A chat that has not been saved has no id and cannot be used as a place.
        val chatId = requireNotNull(chat.id)
        return turn(
            chat.userId, chatId.toString(), text, hangup,
            mapOf("chat_title" to (chat.title ?: ChatService.NEW_CHAT), "workspace_id" to chat.workspaceId.toString(), "from" to "chat"),
            stopped = "Stopped waiting. Claude Code may still answer; its reply will appear here.",
            late = "Claude Code is still working on this. Its answer will appear here when it is ready."
        )
    }

    /**
     * Ask about a page the user is looking at, and wait.
     *
     * The page's address and the workspace are written into the message itself, so that Claude Code knows where the question came from and which workspace to work in.
     */
    fun askAbout(
        user: String,
        workspaceId: Long,
        label: String?,
        path: String?,
        text: String,
        hangup: Hangup = Hangup()
    ): String {
        // Only page questions check availability here. Chat turns through ask do not.
        if (!availability().available) throw ClaudeCodeUnavailableException()
        // Each page question gets a fresh place, so page waits never collide with each other or
        // with chat ids.
        val place = "page-${UUID.randomUUID()}"
        // Only a path starting with a slash is turned into a full address.
        val given = path?.takeIf { it.startsWith("/") }?.let { base() + it }
        return turn(
            user, place, text, hangup,
            mapOf("workspace_id" to workspaceId.toString(), "from" to "page", "page" to (given ?: "")),
            stopped = "Stopped waiting.",
            late = "Claude Code is still working on this, and this panel cannot wait any longer. Ask in a chat with My Claude Code for long work.",
            // What goes to Claude Code: the question itself, then where it came from.
            content = buildString {
                append(text.trim())
                append("\n\n")
                append("(Sent from ").append(label?.takeIf { it.isNotBlank() } ?: "a page").append(" in Orknux")
                if (given != null) append(", ").append(given)
                append(". Workspace ").append(workspaceId).append(": ")
                append("read and change what this is about with the plugin's orknux_tools and orknux_call, passing that workspace_id. ")
                append("The page reloads after your reply, so make the change itself rather than describing it.)")
            }
        )
    }

    /**
     * The delivery and the wait that follows it, once there is a place to put the reply.
     */
    private fun turn(
        user: String,
        place: String,
        text: String,
        hangup: Hangup,
        meta: Map<String, String>,
        stopped: String,
        late: String,
        content: String = text
    ): String {
        // Recorded before anything else, so a permission question raised by this very message
        // knows where to go.
        lastPlace[user] = place

        // A reply such as "yes abcde" is tried as a verdict first. It is treated as an ordinary
        // message when it names no open request, or one that belongs to another user.
        val verdict = VERDICT.matchEntire(text.trim())
        if (verdict != null) {
            // Lowercased because VERDICT ignores case, and request ids are stored as they arrived.
            val requestId = verdict.groupValues[2].lowercase()
            val question = permissions[requestId]
            if (question != null && question.first == user) {
                // "y" and "yes" both start with y; "n" and "no" never do.
                val allow = verdict.groupValues[1].lowercase().startsWith("y")
                val body = mapper.valueToTree<JsonNode>(
                    mapOf("request_id" to requestId, "behavior" to if (allow) "allow" else "deny")
                )
                // A page has no chat to write a later reply into, so the reply to a page's question
                // is waited for at the page's place, from before the answer goes out.
                val asked = question.second
                val reply = CompletableFuture<String>().takeIf { asked.toLongOrNull() == null }
                reply?.let { lastPlace[user] = asked; waiting.put(asked, user to it)?.second?.complete(STILL_WORKING) }
                // The request is forgotten only once the answer has been delivered, so an undelivered answer can be given again.
                if (!links.post(user, DeviceKind.CLAUDE, "permission", body)) {
                    reply?.let { waiting.remove(asked, user to it) }
                    return NOT_CONNECTED
                }
                permissions.remove(requestId)
                val said = if (allow) "Allowed. Claude Code carries on." else "Denied. Claude Code was told no."
                return reply?.let { said + "\n\n" + await(user, asked, it, null, hangup, stopped, late) } ?: said
            }
        }

        val answer = CompletableFuture<String>()
        // One wait per place; a previous one is told the answer is still on its way.
        waiting.put(place, user to answer)?.second?.complete(STILL_WORKING)
        val sent = links.leave(
            user, DeviceKind.CLAUDE, "message",
            mapper.valueToTree(meta + mapOf("chat_id" to place, "text" to content))
        )
        // With no delivery there is nothing to wait for, and the entry added just above is removed
        // again.
        if (sent == null) {
            waiting.remove(place)
            return NOT_CONNECTED
        }
        return await(user, place, answer, sent, hangup, stopped, late)
    }

    /** Waits at [place] for the reply [answer] is completed with, until the caller hangs up or the turn's time is over. */
    private fun await(user: String, place: String, answer: CompletableFuture<String>, sent: DeviceCommand?, hangup: Hangup, stopped: String, late: String): String {
        // The limit is re-read on every turn, so a change to the tuning applies to the next
        // message. With 120 seconds, for example, the deadline is now + 120000 ms.
        val deadline = System.currentTimeMillis() + tuning.get(Tunable.CLAUDE_CODE_TURN_SECONDS) * 1000L
        try {
            while (true) {
                // Stop waiting once the caller has hung up.
                if (hangup.hungUp) return if (sent != null && neverTaken(user, sent)) "$stopped $NOT_TAKEN_STOPPED" else stopped
                val remaining = deadline - System.currentTimeMillis()
                if (remaining <= 0) {
                    // A message that was never taken is withdrawn and has to be sent again; one that was taken is merely slow.
                    return if (sent != null && neverTaken(user, sent)) NOT_TAKEN else late
                }
                try {
                    // Each poll lasts at most POLL_MILLIS, so a hang-up is noticed within about
                    // half a second. The last poll is cut to what remains of the deadline.
                    return answer.get(min(remaining, POLL_MILLIS), TimeUnit.MILLISECONDS)
                } catch (ignored: TimeoutException) {
                    // Keep waiting. The deadline decides the end, not an individual poll.
                }
            }
        } finally {
            // Removes the entry only if it still maps to this call's future. A later turn for the
            // same place may already have replaced it, and that newer wait must stay.
            waiting.remove(place, user to answer)
        }
    }

    /**
     * A reply from Claude Code: it completes an open wait for the place, or, when the place is one of this user's Claude Code chats, is written into that chat.
     */
    fun reply(user: String, place: String, text: String): Boolean {
        val said = text.trim()
        // An open wait takes the reply first.
        waiting[place]?.let { w ->
            if (w.first != user) return false
            // An empty reply still counts as handled, but it leaves the wait running until the
            // deadline or a later reply.
            if (said.isNotEmpty()) w.second.complete(said)
            return true
        }
        // Otherwise the place has to be a chat of this user's that Claude Code answers.
        val chatId = place.toLongOrNull() ?: return false
        val chat = chats.findById(chatId).orElse(null) ?: return false
        if (chat.userId != user || !isClaudeCode(chat)) return false
        if (said.isNotEmpty()) arrived(chatId, said)
        return true
    }

    /**
     * Put a permission question in front of the user: into the open wait for their last place, or else into that chat.
     */
    fun permission(user: String, request: ClaudeCodePermission): Boolean {
        // Without a place, for example before this user has sent anything since start-up, the
        // question cannot be shown and is refused.
        val place = lastPlace[user] ?: return false
        val said = buildString {
            append("Claude Code wants to use **").append(request.toolName).append("**: ").append(request.description)
            // Long tool input is cut to PREVIEW_LENGTH characters, and blank input is left out.
            if (request.inputPreview.isNotBlank()) append("\n\n```\n").append(request.inputPreview.take(PREVIEW_LENGTH)).append("\n```")
            append("\n\nAnswer **yes ").append(request.requestId).append("** to allow it, or **no ")
            append(request.requestId).append("** to refuse.")
        }
        // An open wait takes the question as its reply, so the blocked turn returns it to the user
        // at once. The request is recorded only on this path or the chat path below.
        val w = waiting[place]
        if (w != null && w.first == user) {
            permissions[request.requestId] = user to place
            w.second.complete(said)
            return true
        }
        // Page places ("page-…") fail here, so a question for a page whose wait has ended is
        // refused rather than saved anywhere.
        val chatId = place.toLongOrNull() ?: return false
        val chat = chats.findById(chatId).orElse(null) ?: return false
        if (chat.userId != user || !isClaudeCode(chat)) return false
        permissions[request.requestId] = user to place
        arrived(chatId, said)
        return true
    }

    /** This instance's base address without a trailing slash. */
    private fun base(): String = web.baseUrl.trimEnd('/')

    /**
     * Save a reply that arrived with nobody waiting into its chat, and post it to any generation watching that chat.
     */
    private fun arrived(chatId: Long, text: String) {
        try {
            // The reply is saved before it is posted, so watchers never see text the chat does not
            // hold.
            service.finishSend(chatId, text)
            // The generation lasts only for these two posts, and is always released even if
            // posting fails.
            val generation = ChatGeneration(durable = false)
            generations.register(chatId, generation)
            try {
                generation.post("chunk", mapOf("text" to text))
                generation.post("answered", emptyMap<String, Any>())
            } finally {
                generations.release(chatId, generation)
            }
        } catch (failure: Exception) {
            // A failure here is only logged.
            log.warn("A reply from Claude Code could not be written into chat {}: {}", chatId, failure.message)
        }
    }

    /**
     * Whether this request is still in the inbox, and so was not delivered after all.
     */
    private fun neverTaken(user: String, sent: DeviceCommand): Boolean = links.withdraw(user, DeviceKind.CLAUDE, sent)

    companion object {
        // The id is five letters from a to z without l. Anything else is sent on to Claude Code as
        // an ordinary message.
        val VERDICT = Regex("^\\s*(y|yes|n|no)\\s+([a-km-z]{5})\\s*$", RegexOption.IGNORE_CASE)
        private const val POLL_MILLIS = 500L
        // Longest tool input shown in a permission question.
        private const val PREVIEW_LENGTH = 1500

        const val UNAVAILABLE = "My Claude Code is switched off on this server."
        const val NOT_CONNECTED =
            "Your Claude Code isn't connected. Start Claude Code with the Orknux channel plugin - its README has the command - and send this again."
        const val STILL_WORKING = "Claude Code is still working on this. Its answer will appear here when it is ready."

        const val NOT_TAKEN =
            "Your Claude Code did not pick this message up, so it was taken back and not sent. It may be busy with something else, or have lost its connection. Send it again."
        const val NOT_TAKEN_STOPPED = "It had not reached Claude Code yet, so it was not sent."
    }
}
