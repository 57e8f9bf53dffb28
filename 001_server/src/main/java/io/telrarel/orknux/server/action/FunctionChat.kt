/*
 * Runs one bounded tool-calling exchange between a chat model and the function editor, and returns
 * the model's reply together with any rewrite it offered. `answer` checks the model, builds the
 * system prompt with `briefing` and the tool list with `offered`, then calls the model up to
 * `chatMaxRounds` times. On each round it either returns the text, throws on failure, or runs the
 * requested tools and appends their results. A valid `suggest_code` call is only captured as a
 * `Suggestion`, and only tools in the offered list are run. Session recording is best-effort: if
 * no session opens, the chat still runs unrecorded.
 */
package io.telrarel.orknux.server.action

import io.telrarel.orknux.connector.model.ChatCompletion
import io.telrarel.orknux.connector.model.ChatTurn
import io.telrarel.orknux.connector.model.ModelChatClient
import io.telrarel.orknux.connector.model.ModelKind
import io.telrarel.orknux.connector.model.ModelService
import io.telrarel.orknux.connector.model.ToolParameterSpec
import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.attachment.InstallationSettings
import io.telrarel.orknux.server.errors.ErrorRecorder
import io.telrarel.orknux.server.errors.ErrorSource
import io.telrarel.orknux.server.llm.LlmSessionRecorder
import io.telrarel.orknux.server.llm.SessionSpend
import io.telrarel.orknux.server.mcp.OrknuxScope
import io.telrarel.orknux.server.mcp.OrknuxTools
import io.telrarel.orknux.server.workspace.ModelNotChatException
import io.telrarel.orknux.server.workspace.ModelNotFoundForWorkspaceException
import io.telrarel.orknux.workflow.script.ScriptLanguage
import io.telrarel.orknux.workflow.script.ScriptRunner

import org.slf4j.LoggerFactory
import org.springframework.context.annotation.Lazy
import org.springframework.stereotype.Service

import tools.jackson.databind.ObjectMapper

/**
 * The conversation a person has while writing a function.
 *
 * The model is handed the read-only part of `orknux`'s tools and an offer tool. It never changes a
 * function: a rewrite comes back beside the code and waits there, and what the person then clicks
 * is the only thing that saves.
 */
@Service
class FunctionChat(
    private val models: ModelChatClient,
    private val catalogue: ModelService,
    @param:Lazy private val orknux: OrknuxTools,
    private val sessions: LlmSessionRecorder,
    private val settings: InstallationSettings,
    private val spend: SessionSpend,
    private val mapper: ObjectMapper,
    private val errors: ErrorRecorder,
    private val scripts: ScriptRunner,
) {

    /**
     * Returns on the first plain answer, paired with the last valid offer. It throws when the
     * model fails, or when its final round still asks for tools.
     */
    fun answer(
        workspaceId: Long,
        functionId: Long?,
        name: String,
        code: String,
        modelId: Long,
        said: List<ChatTurn>,
        asker: String,
        language: CodeLanguage = CodeLanguage.TYPESCRIPT,
    ): Answer {
        // A missing model and one from another workspace raise the same exception, so callers
        // cannot tell the two apart.
        val model = catalogue.model(modelId)
        if (model == null || model.workspaceId != workspaceId) throw ModelNotFoundForWorkspaceException(modelId)
        if (model.kind != ModelKind.CHAT) throw ModelNotChatException(model.name)

        // Every `orknux` tool call below runs in this scope, which ties reads to the caller's
        // workspace.
        val scope = OrknuxScope(workspaceId)
        val tools = offered(scope, language)
        // The system turn always comes first, and the caller's history follows unchanged.
        val conversation = mutableListOf(ChatTurn("system", briefing(name, functionId, code, tools, language)))
        conversation.addAll(said)

        // If the session cannot open, the failure is logged and `session` stays null, so every
        // recording step below is skipped. Spend and errors still get a null session id.
        val session = runCatching { sessions.open(workspaceId, SESSION_PREFIX, "${functionId ?: "new"}-$asker") }
            .onFailure { log.warn("The function chat could not open a session for {}", asker, it) }.getOrNull()
        // Only the latest user turn is written to the session, not the whole history in `said`.
        if (session != null) said.lastOrNull { it.role == "user" }?.let { sessions.userSaid(session, asker, it.content) }

        // Each valid `suggest_code` call replaces the previous one, so only the last good offer is
        // returned.
        var offering: Suggestion? = null
        // Example: with 3 rounds, rounds 0 and 1 offer tools and round 2 offers none. With 0 or
        // fewer rounds the loop never runs and control falls to the throw at the end.
        val rounds = settings.chatMaxRounds()
        repeat(rounds) { round ->
            // The last round offers no tools, so the model has to answer.
            val last = round == rounds - 1
            // Spend is added for every completion, whatever its kind, before the kind is examined.
            when (val answer = models.complete(modelId, conversation, if (last) emptyList() else tools).also { spend.add(session, workspaceId, modelId, it) }) {
                is ChatCompletion.Answered -> {
                    session?.let { sessions.agentSaid(it, SPEAKER, answer.content) }
                    // The `repeat` lambda is inline, so this `return` leaves `answer` itself.
                    return Answer(answer.content, offering)
                }

                is ChatCompletion.Failed -> {
                    session?.let { sessions.note(it, "The model could not answer: ${answer.reason}") }
                    // The failure is also stored as a workspace error under the model's name
                    // before the exception goes to the caller.
                    errors.record(workspaceId, ErrorSource.MODEL, model.name, answer.reason, sessionId = session)
                    throw FunctionAnswerFailedException(answer.reason)
                }

                is ChatCompletion.CalledTools -> {
                    // The assistant turn holding the calls must go in before their results, so
                    // each result follows the call it answers.
                    conversation.add(answer.turn)
                    for (call in answer.calls) {
                        // `line` is the session entry for this call, and it is null when there is
                        // no session.
                        val line = session?.let { sessions.toolCalled(it, call.name, call.arguments) }
                        val got = if (call.name == SUGGEST) {
                            // Blank arguments are read as an empty object. Malformed JSON becomes
                            // null, which leads to the "send the whole new code" error reply.
                            val asked = runCatching { mapper.readTree(call.arguments.ifBlank { "{}" }) }.getOrNull()
                            // The offer counts only when `code` is a non-blank JSON string. A
                            // missing, numeric or blank value gives null.
                            val rewritten = asked?.path("code")?.takeIf { it.isString }?.stringValue()?.takeIf { it.isNotBlank() }
                            // Non-null only for a Python function whose rewrite does not parse.
                            val unparsed = rewritten?.let { notPython(it, language) }
                            when {
                                // Errors go back to the model as the tool result, so it can offer
                                // again in a later round. Nothing is captured.
                                rewritten == null -> """{"error":"Send the whole new code as code."}"""
                                unparsed != null -> mapper.writeValueAsString(mapOf("error" to unparsed))
                                else -> {
                                    // The note is optional: a missing, non-string or blank note is
                                    // stored as null.
                                    offering = Suggestion(rewritten, asked?.path("note")?.takeIf { it.isString }?.stringValue()?.takeIf { it.isNotBlank() })
                                    """{"shown":true,"waiting":"The person sees it beside the code and will accept or reject it. You will be told which."}"""
                                }
                            }
                        } else if (tools.any { it.name == call.name }) {
                            // Only names in the offered list run, so an `orknux` tool outside
                            // `READING` answers with the error below even when `orknux` has it.
                            orknux.run(scope, call.name, call.arguments)
                        } else {
                            """{"error":"There is no tool called ${call.name} here"}"""
                        }
                        // The result is recorded against the same session entry as its call.
                        sessions.toolReturned(line, got)
                        // Results go back as `user` turns carrying the call's id, so the model can
                        // match each result to its call.
                        conversation.add(ChatTurn("user", got, toolCallId = call.id))
                    }
                }
            }
        }

        // This is reached when the model asked for tools on the tool-less final round, or when no
        // rounds ran at all.
        session?.let { sessions.note(it, "The model asked for a tool when it was offered none.") }
        throw FunctionAnswerFailedException("it asked for a tool when it was offered none")
    }

    /** The tools a model is handed here: the offer, and the read-only part of `orknux`. */
    fun offered(scope: OrknuxScope, language: CodeLanguage = CodeLanguage.TYPESCRIPT): List<ToolSpec> =
        listOf(suggest(language)) + orknux.specs(scope).filter { it.name in READING }

    /**
     * Says what is wrong with a Python rewrite, so the model can offer it again; null when the
     * function is not Python or the code parses.
     */
    private fun notPython(code: String, language: CodeLanguage): String? {
        // TypeScript rewrites are not checked here, so they are always accepted.
        if (language != CodeLanguage.PYTHON) return null
        val parsed = scripts.validate(code, ScriptLanguage.PYTHON)
        if (parsed.valid) return null
        val where = parsed.line?.let { " (line $it: ${parsed.message})" } ?: " (${parsed.message})"
        // The text says nothing was shown, since the caller sends it back instead of keeping an
        // offer.
        return "This function is written in Python, and that code does not parse as Python$where. " +
            "Offer it again as Python - `def main(...)` taking the parameters in order, no type annotations, no `export`, no braces. Nothing was shown."
    }

    /** The system prompt: the TypeScript one, or the Python one for a Python function. */
    fun briefing(name: String, functionId: Long?, code: String, offered: List<ToolSpec>, language: CodeLanguage = CodeLanguage.TYPESCRIPT): String {
        // These names feed `briefingTool`, which throws for any tool the prompt mentions but the
        // list lacks.
        val named = offered.map { it.name }.toSet()
        if (language == CodeLanguage.PYTHON) return pythonBriefing(name, functionId, code) { briefingTool(named, it) }
        return buildString {
            append("You help somebody write a function in the Orknux function editor: TypeScript, compiled to JavaScript and run in a sandbox with no host access, no file system and no network of its own - what it reaches, it reaches through the `orknux` object it is handed. ")
            append("The function is ").append(name.ifBlank { "not named yet" })
            // A null id means the function is unsaved. Otherwise the id is put into the prompt.
            append(if (functionId == null) ", and it has not been saved yet. " else " (id $functionId). ")
            append("Its parameters are the parameters its declaration takes, annotated with their types; workspace variables it is handed come last. ")
            append("To change the code, call ").append(briefingTool(named, "suggest_code")).append(" with the whole new code - never a fragment. It is shown beside the code for the person to accept or reject; nothing is saved until they accept. Do not paste the code into your answer as well. ")
            append("Read another of the workspace's functions with ").append(briefingTool(named, "orknux_function"))
                .append(" and list them with ").append(briefingTool(named, "orknux_functions"))
                .append("; look up what `orknux` offers in the manual with ").append(briefingTool(named, "orknux_manual_search"))
                .append(" and read what it finds with ").append(briefingTool(named, "orknux_manual_section")).append(". ")
            append("Answer briefly: say what you changed or found in a sentence or two. ")
            append("The person already has this function open beside you, so never link to it.\n\n")
            // Only the first `CODE_MOST` characters reach the model, and longer code is cut with
            // no marker.
            append("The code as it stands in the editor:\n```typescript\n").append(code.take(CODE_MOST)).append("\n```")
        }
    }

    /**
     * The tool naming is passed in, so the Python prompt goes through the same offered-list check
     * as the TypeScript one.
     */
    private fun pythonBriefing(name: String, functionId: Long?, code: String, tool: (String) -> String): String =
        buildString {
            append("You help somebody write a function in the Orknux function editor. ")
            append("This function is written in Python and runs in a sandbox with no host access, no file system and no network of its own - what it reaches, it reaches through the global `orknux`, which needs no import. ")
            append("The function is ").append(name.ifBlank { "not named yet" })
            append(if (functionId == null) ", and it has not been saved yet. " else " (id $functionId). ")
            append("It defines `def main(...)`; its positional parameters are, in order, the function's parameters and then any workspace variables it is handed, which stay last under the same names. Their types are set in the editor's panel, so write the names alone. ")
            append("What `main` returns goes to the next node as JSON: a dict, a list, a string, a number, a bool or None. ")
            append("The Python standard library is there (`json`, `re`, `datetime`, `math`, `statistics`, `hashlib`, `base64`), but no files, no `socket`, `subprocess` or threads, and no pip packages. ")
            append("The network is `orknux.http.get(url)` and `orknux.http.post(url, body)`; Slack is `orknux.slack.thread(connection, channel, ts)`, `orknux.slack.post(connection, channel, text)` and the rest; each answers a dict, with `'error'` in it when it could not. ")
            append("`print` and `orknux.log.info(...)` write to the run's log. A Python function cannot import the workspace's other functions or libraries. ")
            append("To change the code, call ").append(tool("suggest_code")).append(" with the whole new Python - never a fragment, and Python only: no `export`, no braces, no type annotations. It is shown beside the code for the person to accept or reject; nothing is saved until they accept. Do not paste the code into your answer as well. ")
            append("Read another of the workspace's functions with ").append(tool("orknux_function")).append(" and list them with ").append(tool("orknux_functions"))
                .append("; look up what `orknux` offers in the manual with ").append(tool("orknux_manual_search"))
                .append(" and read what it finds with ").append(tool("orknux_manual_section")).append(". ")
            append("Answer briefly: say what you changed or found in a sentence or two. ")
            append("The person already has this function open beside you, so never link to it.\n\n")
            append("The code as it stands in the editor:\n```python\n").append(code.take(CODE_MOST)).append("\n```")
        }

    /** The offer, described for the language being edited: Python has no type annotations. */
    private fun suggest(language: CodeLanguage = CodeLanguage.TYPESCRIPT) = ToolSpec(
        name = SUGGEST,
        description = "Offers a rewrite of the function's code, shown beside what is in the editor for the person to accept or reject. " +
            "It saves nothing. Send the whole function, not a fragment. " +
            "Its parameter list comes from the declaration you write, so adding, removing or renaming a parameter is done by writing it there.",
        parameters = listOf(
            ToolParameterSpec("code", if (language == CodeLanguage.PYTHON) {
                "The complete new source, Python: `def main(...)` taking the parameters in order."
            } else {
                "The complete new source, TypeScript, every parameter annotated with its type."
            }, required = true),
            ToolParameterSpec("note", "One line on what this changes and why.", required = false),
        ),
        summary = "Offers a rewrite of the open function's code",
    )

    /**
     * Throws `IllegalStateException` when the prompt names a tool absent from the list. Taking a
     * name out of `READING` therefore makes every briefing fail until the prompt text changes as
     * well.
     */
    private fun briefingTool(named: Set<String>, toolName: String): String {
        check(toolName in named) { "$toolName is not offered" }
        return "`$toolName`"
    }

    /**
     * `suggestion` is null when the model made no valid offer during this call.
     */
    data class Answer(val answer: String, val suggestion: Suggestion?)

    /**
     * `code` is always non-blank, and `note` is null when the model gave none.
     */
    data class Suggestion(val code: String, val note: String?)

    companion object {
        /**
         * Handled inside `answer` and never passed to `orknux.run`.
         */
        const val SUGGEST = "suggest_code"

        /** The `orknux` tools that only read. */
        val READING = setOf(
            "orknux_functions", "orknux_function", "orknux_manual_search", "orknux_manual_section",
        )

        /**
         * Counted in characters of the editor code, for both prompts.
         */
        const val CODE_MOST = 60_000

        /**
         * Sessions are opened under this prefix with a name built from the function id, or "new"
         * when unsaved, and the asker. For example, id 7 and asker "u1" give "7-u1".
         */
        private const val SESSION_PREFIX = "function"
        /**
         * The speaker name put on the model's recorded answers.
         */
        private const val SPEAKER = "Function chat"
        private val log = LoggerFactory.getLogger(FunctionChat::class.java)
    }
}
