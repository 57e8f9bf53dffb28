package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.Brief
import io.telrarel.orknux.connector.model.ChatCompletion
import io.telrarel.orknux.connector.model.ChatTurn
import io.telrarel.orknux.connector.model.ModelChatClient
import io.telrarel.orknux.server.attachment.InstallationSettings
import io.telrarel.orknux.server.workspace.WorkspaceRepository
import org.slf4j.LoggerFactory
import org.springframework.ai.chat.memory.ChatMemoryRepository
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service
import java.security.MessageDigest
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * Writes the short replies the chat client offers as quick replies under the assistant's latest
 * answer.
 *
 * It is one blocking completion against the workspace's completion model, cached per session
 * against a fingerprint of the answer: the number of turns in the history plus a content hash.
 * It stays optional: switched off by [InstallationSettings.chatReplySuggestions] (zero), and
 * silent when it times out or fails. The replies offered should read like the person wrote them,
 * so a mechanical completion (quotation marks, invented bullets) is scrubbed ([cleaned]) before
 * it is offered.
 */
@Service
class ChatReplies(
    private val completionModels: CompletionModels,
    private val workspaces: WorkspaceRepository,
    private val models: ModelChatClient,
    private val history: ChatMemoryRepository,
    private val settings: InstallationSettings,
    private val sessions: ChatSessionRepository,
    private val asking: LatestAsk,
) {

    /**
     * Up to [InstallationSettings.chatReplySuggestions] replies for the given session, empty
     * when off, when there is no model to ask, when the assistant has not answered last, or when
     * the call times out or fails.
     */
    fun suggestions(session: ChatSession): List<String> {
        val limit = settings.chatReplySuggestions()
        if (limit == 0) return emptyList()
        val workspace = workspaces.findByIdOrNull(session.workspaceId) ?: return emptyList()
        val modelId = completionModels.of(workspace) ?: return emptyList()
        val host = session.conversationId
        val turns = history.findByConversationId(host)
            .filter { it.messageType.name == "USER" || it.messageType.name == "ASSISTANT" }
        val last = turns.lastOrNull() ?: return emptyList()
        if (last.messageType.name != "ASSISTANT" || last.text.isNullOrBlank()) return emptyList()
        // The fingerprint covers the turn count as well as the text, so an identical answer given
        // again later in the conversation still counts as new and gets fresh replies.
        val fingerprint = digest("${turns.size}\n${last.text}")
        val id = session.id ?: return emptyList()
        // A cache hit is re-cut to the current limit, so lowering the setting takes effect without
        // asking the model again.
        if (session.replySuggestionsFor == fingerprint) {
            return lines(session.replySuggestions.orEmpty()).take(limit)
        }
        val key = "replies:$id"
        // The key is per session, so a new suggestion run for the same chat goes through the same
        // LatestAsk key as an earlier one.
        val hangup = asking.begin(key)
        // The timer hangs up the call instead of waiting on it; a completion that finishes first
        // is unaffected, because hanging up only matters while the call is running.
        CompletableFuture.delayedExecutor(
            settings.chatReplySuggestionsTimeoutMillis(),
            TimeUnit.MILLISECONDS,
        ).execute { hangup.hangUp() }
        val reason = try {
            models.complete(
                modelId,
                listOf(ChatTurn("system", instruction(limit)), ChatTurn("user", context(session))),
                hangup = hangup,
                brief = Brief(settings.chatReplySuggestionsMaxTokens(), streaming = true, reasoning = true),
            )
        } finally {
            // Ended in finally so the key is released even when the completion throws.
            asking.end(key, hangup)
        }
        val replies = when (reason) {
            is ChatCompletion.Answered -> cleaned(reason.content).take(limit)
            is ChatCompletion.CalledTools -> emptyList()
            is ChatCompletion.Failed -> {
                // A failure caused by the timeout is expected and not logged; the return skips
                // storing, so the next request tries again.
                if (!hangup.hungUp) log.debug("No suggested replies for chat {}: {}", id, reason.reason)
                return emptyList()
            }
        }
        // Tool calls and empty cleanups are stored too, so the same answer is not asked about
        // twice. Replies contain no newlines after cleaning, so joining on "\n" round-trips
        // through lines().
        sessions.keepReplySuggestions(id, replies.joinToString("\n"), fingerprint)
        return replies
    }

    private fun instruction(limit: Int): String =
        "You suggest short replies a person might send next in a chat with an assistant. " +
            "Write exactly $limit different replies, one per line, each a single short sentence " +
            "in the person's own voice and in the language of the conversation: a follow-up " +
            "question, a request to go further, or a decision the assistant asked for. " +
            "No numbering, no quotation marks, no explanations - only the replies."

    /** The conversation so far - the assistant's last message is what they are answering. */
    private fun context(session: ChatSession): String {
        // At least one turn is sent, even when the setting is zero or negative.
        val turns = recentTurns(history, session, settings.chatCompletionContextTurns().coerceAtLeast(1))
        val transcript = buildString {
            appendLine("The conversation so far:")
            turns.forEach { (who, text) -> appendLine("$who: $text").appendLine() }
            append("Suggest what the person might reply to the assistant's last message.")
        }
        return transcript
    }

    private fun lines(replies: String): List<String> =
        replies.split('\n').filter { it.isNotBlank() }

    private fun digest(text: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /**
     * For example, "1. \"Tell me more\"" becomes Tell me more. A 130-character line is cut to its
     * first 120 characters, then back to the last space, and "…" is added; with no space in those
     * 120 characters it keeps all 120. Duplicates are dropped after cutting, so fewer than the
     * limit may come back.
     */
    internal fun cleaned(said: String): List<String> =
        lines(said.replace("\r", ""))
            .map { line ->
                line.trim()
                    .replace(LIST_MARK, "")
                    .trim()
                    .removeSurrounding("\"")
                    .removeSurrounding("\u201C", "\u201D")
                    .removeSurrounding("'")
                    .trim()
            }
            // Control characters are never part of a reply worth showing.
            .map { it.filter { char -> !char.isISOControl() } }
            .filter { it.isNotBlank() }
            .map { line ->
                if (line.length <= MAX_CHARS) line
                else line.take(MAX_CHARS).substringBeforeLast(' ').ifBlank { line.take(MAX_CHARS) } + "…"
            }
            .distinct()

    private companion object {

        val log = LoggerFactory.getLogger(ChatReplies::class.java)

        /** Above this many characters a reply is cut at a word boundary. */
        const val MAX_CHARS = 120

        /** A list marker the model invented despite the instruction. */
        val LIST_MARK = Regex("""^(?:[-*•]\s+|\d+[.)]\s+)""")
    }
}
