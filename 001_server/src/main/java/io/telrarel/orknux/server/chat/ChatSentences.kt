package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.Brief
import io.telrarel.orknux.connector.model.ChatCompletion
import io.telrarel.orknux.connector.model.ChatTurn
import io.telrarel.orknux.connector.model.ModelChatClient
import io.telrarel.orknux.server.attachment.InstallationSettings
import io.telrarel.orknux.server.workspace.WorkspaceRepository
import org.slf4j.LoggerFactory
import org.springframework.ai.chat.memory.ChatMemoryRepository
import org.springframework.ai.chat.messages.MessageType
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * Asks the completion model how a piece of writing goes on - a message somebody is typing in the
 * chat, a document somebody is writing, or a TypeScript function somebody is editing. A suggestion
 * that fails or comes too late is never reported as an error; the caller simply gets null.
 */
@Service
internal class ChatSentences(
    private val completionModels: CompletionModels,
    private val workspaces: WorkspaceRepository,
    private val models: ModelChatClient,
    private val history: ChatMemoryRepository,
    private val settings: InstallationSettings,
    private val asking: LatestAsk
) {

    /**
     * The rest of what a person is typing in the chat, or null when nothing sensible could follow.
     *
     * Three things the model tends to get wrong, and this is where they are set right: it answers
     * the half-made question instead of continuing it, it re-writes the whole message so the part
     * already typed is in there again, and it leaves out the space a mid-sentence continuation needs.
     */
    fun continuation(session: ChatSession, typed: String): String? {
        if (typed.isBlank()) return null
        // The key depends on the session, so a new keystroke in the same chat is passed to
        // asking.begin under the same key as the ask before it.
        return continuation(session.workspaceId, "completion:${session.id}", INSTRUCTION,
            context(session, typed), typed)
    }

    /**
     * The rest of a document somebody is writing in the editor, or null when nothing sensible could
     * follow.
     *
     * Unlike the chat this is given the text on both sides of the caret, and the page when it is known.
     */
    fun inDocument(workspaceId: Long, documentId: Long, title: String, page: Int?, before: String, after: String): String? {
        if (before.isBlank()) return null
        val context = buildString {
            append("The document is called \"").append(title).append('"')
            if (page != null) append(", and the writer is on page ").append(page)
            append(".\n\nThe text before the caret:\n").append(before)
            // The text after the caret goes to the model only as context. cleaned() is given just
            // the text before the caret, so a repeat of the text after it is not removed here.
            if (after.isNotBlank()) append("\n\nThe text after the caret, which must not be repeated:\n").append(after)
        }
        return continuation(workspaceId, "document-completion:$documentId", DOCUMENT_INSTRUCTION, context, before)
    }

    /**
     * The code that follows the caret in a function somebody is editing, or null when none could
     * sensibly follow.
     *
     * Unlike the chat and the document this is asked for code, not prose: the answer may run to a few
     * lines, and it is tidied by [codeCleaned] rather than [cleaned].
     *
     * The code after the caret is part of the context, which is what lets this fill in the middle of
     * a function rather than only continue the line the writer is on.
     */
    fun inCode(workspaceId: Long, key: String, name: String, before: String, after: String): String? {
        if (before.isBlank()) return null
        val context = buildString {
            append("The function is called ").append(name.ifBlank { "(not named yet)" })
            append(" and is TypeScript, run in the Orknux sandbox.\n\nThe code before the caret:\n")
            append(before)
            if (after.isNotBlank()) append("\n\nThe code after the caret, which must not be repeated:\n").append(after)
        }
        // Code goes through codeCleaned instead of cleaned. The text after the caret is used there
        // to cut off any echo of it.
        val said = ask(workspaceId, "function-completion:$key", CODE_INSTRUCTION, context) ?: return null
        return codeCleaned(before, said, after)
    }

    private fun continuation(workspaceId: Long, key: String, instruction: String, context: String, typed: String): String? {
        val said = ask(workspaceId, key, instruction, context) ?: return null
        return cleaned(typed, said)
    }

    /**
     * One completion round with the workspace's completion model. Null when the workspace is gone,
     * when it has no completion model, or when the model gives no answer.
     */
    private fun ask(workspaceId: Long, key: String, instruction: String, context: String): String? {
        val workspace = workspaces.findByIdOrNull(workspaceId) ?: return null
        // Without a completion model there are no suggestions.
        val modelId = completionModels.of(workspace) ?: return null
        val messages = listOf(
            ChatTurn("system", instruction),
            ChatTurn("user", context))
        // The timer below hangs up on this key's hangup. asking.end in the finally runs whether
        // complete returns or throws.
        val hangup = asking.begin(key)
        // A suggestion that takes longer than the configured timeout is not worth waiting for.
        CompletableFuture.delayedExecutor(settings.chatCompletionTimeoutMillis(), TimeUnit.MILLISECONDS)
            .execute { hangup.hangUp() }
        val completion = try {
            models.complete(modelId, messages, hangup = hangup,
                brief = Brief(settings.chatCompletionMaxTokens(), true, true))
        } finally {
            asking.end(key, hangup)
        }
        return when (completion) {
            is ChatCompletion.Answered -> completion.content
            // A model that calls a tool instead of finishing what was typed gives no suggestion.
            is ChatCompletion.CalledTools -> null
            // Being hung up on is routine for a hint; only other failures are logged.
            is ChatCompletion.Failed -> {
                // hangup.hungUp is true when the timer fired, so a timeout is not logged. Any
                // other reason is logged at debug level.
                if (!hangup.hungUp) log.debug("No completion for {}: {}", key, completion.reason)
                null
            }
        }
    }

    /** The talk behind the line, so a continuation can follow the conversation rather than only the words. */
    private fun context(session: ChatSession, typed: String): String {
        // Turns come from the chat memory repository, limited to the configured count. When there
        // are none, only the typed line is sent.
        val recent = recentTurns(history, session, settings.chatCompletionContextTurns())
        return buildString {
            if (recent.isNotEmpty()) {
                append("The conversation so far:\n")
                recent.forEach { (who, said) -> append(who).append(": ").append(said).append("\n\n") }
            }
            append("The person's next message, as far as they have typed it:\n").append(typed)
        }
    }

    /**
     * Makes the model's answer the rest of what was typed, or null when nothing is left to suggest.
     *
     * Removes a repeat of what was typed, keeps only the first line, strips surrounding quotes and
     * keeps a single leading space where the answer began with whitespace.
     */
    internal fun cleaned(typed: String, said: String): String? {
        var text = said.replace("\r", "")
        // An answer that opens with a line break continues after a single space.
        val opening = text.takeWhile { it.isWhitespace() }
        // The answer "\nand then" becomes " and then". Whitespace that holds no line break is left
        // alone, and the leading-space check further down sees it.
        if (opening.contains('\n')) text = " " + text.trimStart()
        val typedTrimmed = typed.trim()
        val head = text.trimStart()
        if (typedTrimmed.isNotEmpty() && head.startsWith(typedTrimmed)) {
            // The model repeated the whole of what was typed.
            text = head.removePrefix(typedTrimmed)
        } else if (typedTrimmed.isNotEmpty() && typedTrimmed.startsWith(head.trimEnd()) && head.trim().any { it.isWhitespace() }) {
            // The answer is only a part of what was typed, several words long: nothing new to suggest.
            return null
        } else {
            // The answer may repeat the last words of what was typed before going on.
            val tail = repeatedTail(typedTrimmed, head)
            if (tail != null) text = head.removePrefix(tail)
        }
        // Only the first line is a suggestion.
        text = text.substringBefore('\n')
        // Whether the answer started with a space or tab, for the space put back below.
        val leading = text.takeWhile { it == ' ' || it == '\t' }
        // Surrounding quotes are taken off only after trimming, so a quoted answer that had
        // padding outside the quotes is still unwrapped.
        val body = text.trim().removeSurrounding("\"").removeSurrounding("“", "”")
        if (body.isEmpty()) return null
        // No leading space when what was typed already ends in whitespace.
        return when {
            // typed is never empty here: continuation() returns early on a blank line, and
            // cleaned() is only reached through it or through inDocument, which also returns early
            // on blank text before the caret.
            typed.last().isWhitespace() -> body
            leading.isNotEmpty() -> " $body"
            else -> body
        }
    }

    /**
     * Shapes a code suggestion into a line or lines that actually follow the caret, or null.
     *
     * Removes a Markdown fence around the answer and a repeat of the line the caret is on, and stops
     * before the first line that is already below the caret, keeping at most [CODE_LINES] lines.
     * Only lines that carry a letter or a digit count as already below: lines of punctuation such as
     * `}` are repeated in code far too often to be evidence of an echo.
     */
    internal fun codeCleaned(before: String, said: String, after: String = ""): String? {
        var text = said.replace("\r", "")
        // The match is on the whole answer, so a fence is removed only when it wraps everything.
        // The optional newlines next to the fences keep the blank lines they would otherwise leave
        // out of the body.
        Regex("^\\s*```[A-Za-z0-9_+-]*\\n?([\\s\\S]*?)\\n?```\\s*$").matchEntire(text)
            ?.let { text = it.groupValues[1] }
        val line = before.substringAfterLast('\n')
        if (line.isNotBlank()) {
            val head = text.trimStart(' ', '\t')
            val lead = line.trimStart()
            // This only strips a repeat of the caret's line with its indentation removed. A model
            // that echoes "  const x =" for the line "const x =" gives "" after the indentation is
            // trimmed, and the rest of the answer is kept.
            if (head.startsWith(lead)) text = head.removePrefix(lead)
        }
        val below = after.lineSequence()
            .map { it.trim() }
            .filter { l -> l.any { it.isLetterOrDigit() } }
            .toSet()
        // The answer is cut at the first line whose trimmed text is already below the caret. A
        // line of only "}" never matches, because the below set holds only lines with a letter or
        // digit.
        val lines = text.split('\n').takeWhile { it.trim() !in below }
        // The answer is cut to CODE_LINES after the echo check, so a ten-line answer with no echo
        // keeps its first eight lines.
        text = lines.take(CODE_LINES).joinToString("\n").trimEnd()
        if (text.isBlank()) return null
        // When the caret's line has words and does not end in whitespace, a suggestion starting
        // with two spaces is moved to a new line.
        return if (line.isNotBlank() && !line.last().isWhitespace() && text.startsWith("  ")) {
            "\n$text" // An indented suggestion after words on the caret's line goes on a line of its own.
        } else {
            text
        }
    }

    /**
     * The longest tail of what was typed, starting at a word and at least two words long, that the
     * answer begins with and that ends there at a word boundary; null when there is none.
     */
    private fun repeatedTail(typed: String, said: String): String? {
        // Every word-aligned start, longest tail first.
        for (start in typed.indices) {
            // Only starts at index 0 or just after whitespace are tried, so a tail always begins
            // at a whole word. Scanning from 0 upward means the longest candidate is tried first.
            if (start > 0 && !typed[start - 1].isWhitespace()) continue
            val tail = typed.substring(start)
            // A single word can prefix anything, so it does not count as a repeat.
            if (tail.none { it.isWhitespace() }) return null
            // The character after the tail must not be a letter or digit, so "is the" is not
            // counted as a repeat when the answer opens with "is therefore". The repeat is only
            // taken when it ends at a word boundary.
            if (said.startsWith(tail) && (said.length == tail.length || !said[tail.length].isLetterOrDigit()))
                return tail
        }
        return null
    }

    private companion object {
        val log = LoggerFactory.getLogger(ChatSentences::class.java)

        const val INSTRUCTION =
            "You suggest how a message somebody is typing goes on. " +
            "Reply with only the words that come next, continuing their message in their own voice " +
            "and language - never repeat what they have typed, never answer it. " +
            "Finish the sentence or clause they are in; if what they typed already ends a sentence, " +
            "suggest the short sentence they would most likely write next. " +
            "If they stopped in the middle of a word, begin with the rest of that word; otherwise " +
            "begin with a space. " +
            "Reply with nothing only when nothing sensible could follow."

        /** The instruction for completing code in a function body. */
        const val CODE_INSTRUCTION =
            "You complete code at the caret, as an editor's inline suggestion. Reply with only the code " +
            "that comes next - the rest of the line, or at most a few lines that finish the statement or " +
            "block being written - never repeat the code before the caret, never repeat the code after it, " +
            "never explain, no Markdown fences. Keep the indentation and style of the code around it. " +
            "If they stopped in the middle of a word, begin with the rest of that word. " +
            "Reply with nothing when nothing sensible could follow."

        /**
         * The document instruction. Close to the chat one, because the job is the same - continue the
         * writer - but it speaks of the text around the caret rather than of a message being typed.
         */
        const val DOCUMENT_INSTRUCTION =
            "You suggest how a document somebody is writing goes on at the caret. " +
            "Reply with only the words that come next, in the writer's own voice, language " +
            "and register - never repeat the text before the caret, never repeat the text after it, " +
            "never comment on it. " +
            "Finish the sentence they are in; if it is finished, suggest the short sentence they would " +
            "most likely write next. " +
            "If they stopped in the middle of a word, begin with the rest of that word; otherwise " +
            "begin with a space. " +
            "Reply with nothing only when nothing sensible could follow."

        /** How many lines a suggestion may run to: enough to finish a block, not enough for a file. */
        const val CODE_LINES = 8
    }
}

private const val MESSAGE_SAMPLE = 600

/**
 * The conversation’s most recent user and assistant messages, labelled "Person" or "Assistant".
 * Blank messages are skipped and each text is truncated to [MESSAGE_SAMPLE] characters.
 */
fun recentTurns(history: ChatMemoryRepository, session: ChatSession, keep: Int): List<Pair<String, String>> {
    // A zero count returns early without reading the history, because takeLast(0) would still have
    // fetched and filtered every message.
    if (keep == 0) return emptyList()
    return history
        .findByConversationId(session.conversationId)
        .filter { it.messageType == MessageType.USER || it.messageType == MessageType.ASSISTANT }
        .mapNotNull { msg ->
            val text = msg.text?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val label = if (msg.messageType == MessageType.USER) "Person" else "Assistant"
            label to text.take(MESSAGE_SAMPLE)
        }
        .takeLast(keep)
}
