package io.telrarel.orknux.server.design

import io.telrarel.orknux.connector.model.ChatCompletion
import io.telrarel.orknux.connector.model.ChatTurn
import io.telrarel.orknux.connector.model.ModelChatClient
import io.telrarel.orknux.connector.model.ModelKind
import io.telrarel.orknux.connector.model.ModelService
import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.attachment.InstallationSettings
import io.telrarel.orknux.server.errors.ErrorRecorder
import io.telrarel.orknux.server.errors.ErrorSource
import io.telrarel.orknux.server.llm.LlmSessionRecorder
import io.telrarel.orknux.server.llm.SessionSpend
import io.telrarel.orknux.server.mcp.DocumentTools
import io.telrarel.orknux.server.mcp.OrknuxScope
import io.telrarel.orknux.server.mcp.OrknuxTools
import io.telrarel.orknux.server.workspace.ModelNotChatException
import io.telrarel.orknux.server.workspace.ModelNotFoundForWorkspaceException
import java.util.UUID
import org.slf4j.LoggerFactory
import org.springframework.context.annotation.Lazy
import org.springframework.stereotype.Service

/**
 * The editor's side conversation: a chat model working on the one document open beside it
 * through the document tools.
 */
@Service
class DocumentChat(
    private val models: ModelChatClient,
    private val catalogue: ModelService,
    @Lazy private val orknux: OrknuxTools,
    private val sessions: LlmSessionRecorder,
    private val settings: InstallationSettings,
    private val spend: SessionSpend,
    private val errors: ErrorRecorder,
) {

    /**
     * Answers the latest user turn of [said], the conversation so far, about [document].
     *
     * With [readOnly] the model is offered only the reading tools. Otherwise, when an answer comes
     * with nothing written to the document, the model is reminded once; if it still writes nothing,
     * its first answer is shown with a note that nothing was changed.
     *
     * The conversation is recorded in a session for [asker] when one could be opened.
     */
    fun answer(
        document: DesignDocumentView,
        modelId: Long,
        said: List<ChatTurn>,
        asker: String,
        readOnly: Boolean = false,
    ): String {
        // Checked before a session is opened, so an unknown, foreign or non-chat model fails
        // without recording anything.
        val model = chatModel(document, modelId)
        // Null when no session could be opened; every recording call below is then skipped, and
        // the conversation still runs.
        val session = session(document, asker)
        /* Only a conversation that is not read-only may write. */
        val scope = OrknuxScope(document.workspaceId, mayWrite = !readOnly,
            session = session, documentTurn = UUID.randomUUID().toString())
        // The same list is offered on every round but the last, and also decides which tool calls
        // are actually run.
        val offered = offered(scope, readOnly)
        val conversation = mutableListOf(
            ChatTurn("system", if (readOnly) reading(document, offered) else briefing(document, offered)),
        )
        // The system turn always comes first, followed by the caller's turns in their given order.
        conversation.addAll(said)

        // Only the latest user turn is recorded; earlier turns are assumed to have been recorded
        // on previous calls.
        if (session != null) said.lastOrNull { it.role == "user" }
            ?.let { sessions.userSaid(session, asker, it.content) }

        // With 3 rounds, rounds 0 and 1 offer tools and round 2 offers none. With 0 rounds the
        // loop never runs, and the method ends in the failure below.
        val rounds = settings.chatMaxRounds()
        var wrote = false
        /* Whether the model has been reminded to write, and what it answered before that. */
        var reminded = false
        var firstAnswer: String? = null
        // Each round is one model call. Tool results are appended to the conversation, so the next
        // round sees them.
        repeat(rounds) { round ->
            /* The last round offers no tools, so it has to end in an answer. */
            val last = round == rounds - 1
            when (val reply = models.complete(modelId, conversation, if (last) emptyList() else offered).also { spend.add(session, document.workspaceId, modelId, it) }) {
                is ChatCompletion.Answered -> {
                    // No reminder on the last round, because the model could not call a writing
                    // tool after it anyway. Read-only conversations and conversations that already
                    // wrote are never reminded.
                    if (!readOnly && !wrote && !reminded && !last) {
                        /* Nothing was written: remind the model once, keeping what it said in the
                         * conversation. */
                        reminded = true
                        firstAnswer = reply.content
                        val asked = said.lastOrNull { it.role == "user" }?.content.orEmpty()
                        conversation.add(ChatTurn("assistant", reply.content))
                        // The reminder goes in as a user turn after the model's own answer, so the
                        // model sees what it said and why that was not enough.
                        conversation.add(ChatTurn("user", unchanged(asked, offered)))
                        if (session != null) sessions.note(session,
                            "The answer came with nothing written to the document; the model was reminded once.")
                    } else {
                        var shown = reply.content
                        firstAnswer?.let {
                            // If the reminder still produced no write, the first answer is shown
                            // instead of the second, followed by the note. If the reminder did
                            // lead to a write, the new reply is shown as it is.
                            if (!wrote) shown = "${it.trimEnd()}\n\n$NOTHING_WRITTEN"
                        }
                        if (session != null) sessions.agentSaid(session, SPEAKER, shown)
                        return shown
                    }
                }
                is ChatCompletion.Failed -> {
                    if (session != null) sessions.note(session, "The model could not answer: ${reply.reason}")
                    errors.record(document.workspaceId, ErrorSource.MODEL, model.name, reply.reason,
                        sessionId = session)
                    // A model failure ends the conversation at once, even if earlier rounds
                    // already wrote to the document.
                    throw DocumentAnswerFailedException(reply.reason)
                }
                is ChatCompletion.CalledTools -> {
                    // The assistant turn holding the calls must come before their results, which
                    // refer back to it by call id.
                    conversation.add(reply.turn)
                    reply.calls.forEach { call ->
                        val line = session?.let { sessions.toolCalled(it, call.name, call.arguments) }
                        // A name outside the offered list gets an error result instead of being
                        // run. This keeps a read-only conversation from reaching the editing tools
                        // by naming them.
                        val result = if (call.name in offered.map { it.name }) {
                            orknux.run(scope, call.name, call.arguments).also {
                                // Any tool that is not a reading tool counts as a write, unless
                                // its result contains the text "error" in quotes anywhere.
                                if (call.name !in DocumentTools.READING && "\"error\"" !in it) wrote = true
                            }
                        } else "{\"error\":\"There is no tool called ${call.name} here\"}"
                        // line is null when there is no session.
                        sessions.toolReturned(line, result)
                        // Tool results go back as user turns carrying the call id.
                        conversation.add(ChatTurn("user", result, toolCallId = call.id))
                    }
                }
            }
        }
        // Reached only when the last round, which offered no tools, still returned tool calls.
        if (session != null) sessions.note(session, "The model asked for a tool when it was offered none.")
        throw DocumentAnswerFailedException("it asked for a tool when it was offered none")
    }

    /**
     * Translates [text] into [language], with [before] and [after] given to the model as context
     * only. Fails when the model answers with no translation.
     */
    fun translate(
        document: DesignDocumentView,
        modelId: Long,
        text: String,
        before: String,
        after: String,
        language: String,
        asker: String,
    ): String {
        val model = chatModel(document, modelId)
        // An unknown language code fails before a session is opened or the model is called.
        val into = TranslationLanguages.NAMES[language] ?: throw DocumentTranslationLanguageException(language)
        val session = session(document, asker)
        // For example, with only before = "A" the message is the before block followed by the
        // <text> block. Blank context is left out completely.
        val carried = buildString {
            if (before.isNotBlank()) append("The text just before it, for context only:\n<before>\n")
                .append(before).append("\n</before>\n\n")
            if (after.isNotBlank()) append("The text just after it, for context only:\n<after>\n")
                .append(after).append("\n</after>\n\n")
            append("Translate into $into:\n<text>\n").append(text).append("\n</text>")
        }
        val asked = listOf(
            ChatTurn("system",
                "You translate a passage of the document \"${document.name}\" into $into. Answer with " +
                    "the translation of the text between <text> and </text> and nothing else: no quotes, " +
                    "no tags, no notes, no explanation. Keep its meaning, tone, punctuation and line " +
                    "breaks; leave names, code and numbers as they are. The text around it is there so " +
                    "you understand what it means and is not translated."),
            ChatTurn("user", carried),
        )
        if (session != null) sessions.userSaid(session, asker, "Translate into $into: $text")
        // Called with no tools, so a tool call is treated as a failure.
        return when (val reply = models.complete(modelId, asked).also { spend.add(session, document.workspaceId, modelId, it) }) {
            is ChatCompletion.Answered -> {
                val translated = unwrapped(reply.content, text)
                // When the cleaned text is blank, the raw reply is recorded, so the session shows
                // what the model actually said.
                if (session != null) sessions.agentSaid(session, SPEAKER, translated.ifBlank { reply.content })
                /* A blank translation is an error, not an answer. */
                if (translated.isBlank()) throw DocumentAnswerFailedException("it answered with no translation")
                translated
            }
            is ChatCompletion.CalledTools -> throw DocumentAnswerFailedException(
                "it asked for a tool when it was offered none")
            is ChatCompletion.Failed -> {
                if (session != null) sessions.note(session, "The model could not answer: ${reply.reason}")
                errors.record(document.workspaceId, ErrorSource.MODEL, model.name, reply.reason,
                    sessionId = session)
                throw DocumentAnswerFailedException(reply.reason)
            }
        }
    }

    /**
     * The translation in [said] without the <text> tags, code fence or quotes the model wrapped it
     * in. A fence or quote is kept when [original] starts with it too.
     */
    fun unwrapped(said: String, original: String): String {
        var text = said.trim()
        // Tags are removed only when they sit at the very start or end, each one independently.
        text = text.removePrefix("<text>").removeSuffix("</text>").trim()
        // A fence is kept when the original text itself starts with a fence, since it is then part
        // of the translation.
        if (text.startsWith("```") && text.endsWith("```") && !original.trim().startsWith("```")) {
            val inner = text.removePrefix("```").removeSuffix("```")
            // Drops the first line inside the fence, which holds any language label. If there is
            // no newline, the whole inner text is kept.
            text = inner.substringAfter('\n', inner).trim()
        }
        // Only the first matching pair is removed, and only one layer of it.
        val quoted = listOf("\"" to "\"", "“" to "”", "„" to "”", "«" to "»", "'" to "'")
        // The length must exceed 1, so a text that is just a single quote mark is not read as
        // opened and closed by itself.
        quoted.firstOrNull { (open, close) ->
            text.length > 1 && text.startsWith(open) && text.endsWith(close) && !original.trim().startsWith(open)
        }?.let { (open, close) -> text = text.removePrefix(open).removeSuffix(close).trim() }
        return text
    }

    /** The tools this conversation is offered: the editing ones, or only the reading ones. */
    fun offered(scope: OrknuxScope, readOnly: Boolean = false) = orknux.specs(scope)
        .filter { it.name in if (readOnly) DocumentTools.READING else DocumentTools.EDITING }

    /** The system prompt for a conversation that may change the document. */
    fun briefing(document: DesignDocumentView, offered: List<ToolSpec>): String {
        val named = offered.map { it.name }.toSet()
        // An expected tool that is not offered makes the prompt fail with IllegalStateException,
        // rather than naming a tool the model cannot call.
        fun tool(name: String) = if (name in named) "`$name`" else error("$name is not offered")
        return buildString {
            append("You write documents in the Orknux Design editor, which shows them as ")
                .append(document.pageSize).append(" pages like a word processor. ")
                .append("You are working on the document \"").append(document.name)
                .append("\" (id ").append(document.id).append("). The person sees it beside this ")
                .append("conversation, and every change you save appears in it as soon as you save ")
                .append("it, where they can go on editing it by hand and undo what you did. ")
            append("Read it with ").append(tool("orknux_document")).append(" before changing it: it ")
                .append("answers the document as Markdown and an outline numbering its top-level ")
                .append("blocks; find words in it with ").append(tool("orknux_find_in_document"))
                .append(". Put new text in with ").append(tool("orknux_insert_into_document"))
                .append(" or ").append(tool("orknux_append_document_section"))
                .append(", rewrite blocks with ").append(tool("orknux_write_document"))
                .append(" - the whole document only when you are asked for something new - and put ")
                .append("pictures in with ").append(tool("orknux_add_document_image")).append(". ")
            append("Write well-structured prose with headings, lists and tables where they help, in ")
                .append("the language the person writes in. Start a new page with a line holding ")
                .append("only <!-- pagebreak --> where a section should begin on one. ")
            /* The markup the document uses for coloured words, notes and links to other documents. */
            append("In the Markdown you read and write, coloured words are ")
                .append("<span style=\"color:#c0392b\">words</span> (a #rrggbb colour), and ")
                .append("highlighted words with a note on them are <mark data-note=\"the note\" ")
                .append("data-note-id=\"n1\">words</mark> - keep a highlight's data-note-id as you ")
                .append("read it, and leave it out on a new one; a link to another of the ")
                .append("workspace's documents is [its name](document:<its id>), and is shown ")
                .append("with that document's current name. ")
            append("When you have written, say in one or two sentences what you did. Do not repeat ")
                .append("the text. ")
            append("The person already has this document open beside you, so never link to it or ")
                .append("give its address, even though the tools answer one.")
        }
    }

    /** The system prompt for a conversation that only reads the document. */
    fun reading(document: DesignDocumentView, offered: List<ToolSpec>): String {
        val named = offered.map { it.name }.toSet()
        // Same check as in briefing, but only the two reading tools are required here.
        fun tool(name: String) = if (name in named) "`$name`" else error("$name is not offered")
        return buildString {
            append("You answer questions about the document \"").append(document.name)
                .append("\" (id ").append(document.id).append(") in the Orknux Design editor, ")
                .append("which the person has open beside this conversation. This time you only ")
                .append("read it: nothing you say is written into the document, and you have no tool ")
                .append("that could change it. ")
            append("Read it with ").append(tool("orknux_document"))
                .append(" and find words in it with ").append(tool("orknux_find_in_document"))
                .append(" when you need more than you were given - to explain a passage as it is used ")
                .append("where it stands, or to summarise all of it. ")
            append("Answer in the language the person writes in, plainly and briefly, as Markdown.")
        }
    }

    /** The reminder sent when an answer wrote nothing: what was asked, and the tools that write. */
    private fun unchanged(asked: String, offered: List<ToolSpec>): String {
        // Every offered tool outside the reading set counts as a writing tool, matching the test
        // that sets wrote.
        val writing = offered.map { it.name }.filter { it !in DocumentTools.READING }
        // orknux_write_document is named first when it is offered, because it can replace the
        // whole document.
        val whole = if ("orknux_write_document" in writing) "orknux_write_document" else null
        return buildString {
            append("Your answer was not carried out: no tool that writes was called, so the document ")
                .append("is exactly as it was. ")
            // Only the first 500 characters of the question are quoted.
            append("The person asked: \"").append(asked.take(ASKED_MOST)).append("\". ")
            append("If that needs the document changed, change it now by calling ")
            append(whole?.let { "`$it` (the whole document, as Markdown)" } ?: "one of the tools that write")
            if (writing.size > 1) {
                // Lists the other writing tools. When whole is null and there is more than one
                // writing tool, all of them are listed after the generic wording.
                append(" or ").append(writing.filter { it != whole }.joinToString(", ") { "`$it`" })
            }
            append(", and answer only once it has been written. ")
            append("If it only asked a question, give the same answer again.")
        }
    }

    private companion object {
        /** The speaker the model's answers are recorded under. */
        const val SPEAKER = "Document chat"

        /** How much of the question the reminder quotes. */
        const val ASKED_MOST = 500

        /** The kind of session a conversation is recorded as; its key is the document's id and who asked. */
        const val SESSION_PREFIX = "document"

        /** Added to an answer after which nothing in the document was written. */
        const val NOTHING_WRITTEN = "_Nothing in the document was changed._"

        val log = LoggerFactory.getLogger(DocumentChat::class.java)
    }

    /** The session the conversation is recorded in, or null when none could be opened. */
    private fun session(document: DesignDocumentView, asker: String) = runCatching {
        // For document 42 and asker "ana" the key is "42-ana", so each person has one session per
        // document.
        sessions.open(document.workspaceId, SESSION_PREFIX, "${document.id}-$asker")
    }.getOrElse {
        // A failure to open a session is only logged, so recording never blocks the chat.
        log.warn("The document chat could not open a session for {}", asker, it)
        null
    }

    /** The chat model [modelId], when it belongs to the document's workspace. */
    private fun chatModel(document: DesignDocumentView, modelId: Long) =
        (catalogue.model(modelId) ?: throw ModelNotFoundForWorkspaceException(modelId))
            .also {
                // A model from another workspace is reported as not found, the same as a missing
                // one.
                if (it.workspaceId != document.workspaceId) throw ModelNotFoundForWorkspaceException(modelId)
                if (it.kind != ModelKind.CHAT) throw ModelNotChatException(it.name)
            }
}
