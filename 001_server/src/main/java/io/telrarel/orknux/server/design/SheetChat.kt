/*
 * Answers a chat turn beside an open sheet by running a bounded loop against a chat model. It
 * first checks that the model belongs to the sheet's workspace and is a chat model. It then puts a
 * system briefing, built from the offered sheet editing tools, ahead of the person's turns, and
 * alternates completions with tool runs until the model answers in text. A recording session is
 * opened if possible, and most recording calls are skipped while it is null. Failures are recorded
 * and thrown as SheetAnswerFailedException.
 */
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
import io.telrarel.orknux.server.mcp.OrknuxScope
import io.telrarel.orknux.server.mcp.OrknuxTools
import io.telrarel.orknux.server.mcp.SheetTools
import io.telrarel.orknux.server.workspace.ModelNotChatException
import io.telrarel.orknux.server.workspace.ModelNotFoundForWorkspaceException

import org.slf4j.LoggerFactory
import org.springframework.context.annotation.Lazy
import org.springframework.stereotype.Service

/**
 * Answer the chat beside a sheet in the editor.
 *
 * Only the sheet editing tools are offered to the model, and every change it
 * saves appears on the sheet the person has open.
 */
@Service
class SheetChat(
    private val models: ModelChatClient,
    private val catalogue: ModelService,
    @param:Lazy private val orknux: OrknuxTools,
    private val sessions: LlmSessionRecorder,
    private val settings: InstallationSettings,
    private val spend: SessionSpend,
    private val errors: ErrorRecorder,
) {
    fun answer(sheet: SheetView, modelId: Long, said: List<ChatTurn>, asker: String): String {
        // A missing model and a model from another workspace throw the same exception, so the
        // caller cannot tell whether the id exists elsewhere.
        val model = catalogue.model(modelId) ?: throw ModelNotFoundForWorkspaceException(modelId)
        if (model.workspaceId != sheet.workspaceId) throw ModelNotFoundForWorkspaceException(modelId)
        if (model.kind != ModelKind.CHAT) throw ModelNotChatException(model.name)
        // The same scope both lists the offered tools and runs the calls, so what the model is
        // shown and what can run come from one place.
        val scope = OrknuxScope(sheet.workspaceId, true)
        val offered = offered(scope)
        // The system briefing always comes first, followed by the person's turns in the order they
        // were sent.
        val conversation = mutableListOf(ChatTurn("system", briefing(sheet, offered)))
        conversation.addAll(said)
        // The session is named by the sheet and the asker, so sheet 7 asked by u1 becomes "7-u1"
        // under the "sheet" prefix. If it cannot be opened, this is logged and the chat goes on
        // unrecorded.
        val session = runCatching { sessions.open(sheet.workspaceId, SESSION_PREFIX, "${sheet.id}-$asker") }
            .onFailure { log.warn("The sheet chat could not open a session for {}", asker, it) }
            .getOrNull()
        // Only the latest turn with role "user" is recorded; earlier turns in said are not.
        session?.let { held ->
            said.lastOrNull { it.role == "user" }?.let { sessions.userSaid(held, asker, it.content) }
        }
        // If this is zero, repeat runs nothing and control falls straight to the throw at the end.
        val rounds = settings.chatMaxRounds()
        repeat(rounds) { round ->
            // Every round before the last may call a tool; the last is offered
            // none, so it has to answer.
            val lastRound = round == rounds - 1
            // With 3 rounds, rounds 0 and 1 are offered tools and round 2 is offered an empty
            // list. Spend is added for every completion, including failed ones, even when the
            // session is null.
            when (val answer = models.complete(modelId, conversation, if (lastRound) emptyList() else offered).also { spend.add(session, sheet.workspaceId, modelId, it) }) {
                is ChatCompletion.Failed -> {
                    session?.let { sessions.note(it, "The model could not answer: ${answer.reason}") }
                    errors.record(
                        workspaceId = sheet.workspaceId,
                        source = ErrorSource.MODEL,
                        subject = model.name,
                        message = answer.reason,
                        sessionId = session,
                    )
                    // The note and the error record are written before the throw, so the failure
                    // is kept even though nothing is returned.
                    throw SheetAnswerFailedException(answer.reason)
                }
                is ChatCompletion.Answered -> {
                    session?.let { sessions.agentSaid(it, SPEAKER, answer.content) }
                    return answer.content
                }
                is ChatCompletion.CalledTools -> {
                    // The model's own tool calling turn goes in before the results, so each result
                    // follows the turn that asked for it.
                    conversation.add(answer.turn)
                    answer.calls.forEach { call ->
                        val line = session?.let { sessions.toolCalled(it, call.name, call.arguments) }
                        // The call can only reach the tools that were offered;
                        // anything else is refused, never run.
                        val result = if (offered.any { it.name == call.name }) {
                            // Runs with the same scope that produced the offered list.
                            orknux.run(scope, call.name, call.arguments)
                        } else {
                            """{"error":"There is no tool called ${call.name} here"}"""
                        }
                        // Called even when there is no session, with a null line.
                        sessions.toolReturned(line, result)
                        // Each result goes back tagged with its call id, and the next round sees
                        // every result together.
                        conversation.add(ChatTurn(role = "user", content = result, toolCallId = call.id))
                    }
                }
            }
        }
        // Reached when the last round, offered no tools, still called one, or
        // when there were no rounds at all.
        session?.let { sessions.note(it, "The model asked for a tool when it was offered none.") }
        throw SheetAnswerFailedException("it asked for a tool when it was offered none")
    }

    /** Only the tools that edit sheets. */
    fun offered(scope: OrknuxScope): List<ToolSpec> =
        orknux.specs(scope).filter { it.name in SheetTools.EDITING }

    fun briefing(sheet: SheetView, offered: List<ToolSpec>): String {
        val named = offered.map { it.name }.toSet()

        // The tool the briefing points at has to be one the model was actually given.
        fun tool(name: String): String {
            // Throws IllegalStateException while the briefing is built, before any model call, if
            // a tool it names is not among those offered.
            check(name in named) { "$name is not offered" }
            return "`$name`"
        }

        return buildString {
            append("You work in spreadsheets in the Orknux Design editor. ")
            append("You are working on the sheet \"${sheet.name}\" (id ${sheet.id}). ")
            append("The person sees it beside this conversation, and every change you save appears ")
            append("on it as soon as you answer, where they can go on editing it by hand. ")
            append("Read it with ${tool("orknux_sheet")} before changing it. ")
            append("Write cells with ${tool("orknux_write_sheet_cells")} - ")
            append("a table in one call, as rows - and format them with its formats in the same call: ")
            append("a bold header, money as currency, a share as a percent. ")
            append("Add, rename or remove tabs and set column widths with ")
            append("${tool("orknux_change_sheet_tabs")}. ")
            append("Put a header in the first row of a table, and work things out with formulas rather than typing in what you calculated, so the sheet stays right when somebody changes a number. ")
            append("Check what each formula came to in the tool's answer, and fix any that came to an error. ")
            append("When you have written, say in one or two sentences what you did. Do not list the cells. ")
            // The sheet is open beside this chat, so its address is never
            // something to give the person.
            append("The person already has this sheet open beside you, so never link to it or give its address, even though the tools answer one.")
        }
    }

    private companion object {
        val log = LoggerFactory.getLogger(SheetChat::class.java)

        /**
         * The kind of session opened for every sheet chat.
         */
        const val SESSION_PREFIX = "sheet"
        /**
         * The name agent answers are recorded under.
         */
        const val SPEAKER = "Sheet chat"
    }
}
