/*
 * Runs one Design-editor chat request against a chat model in the wireframe's workspace, letting
 * the model call only the drawing tools. answer checks the model, builds a system briefing from
 * the offered tools and then loops for a configured number of rounds. In each round the model
 * either answers, fails, or asks for tools. Requested tools are run through orknux, and their
 * results are appended to the conversation for the next round. Session notes, spend and errors are
 * recorded along the way, but a session that cannot be opened only turns recording off.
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
import io.telrarel.orknux.server.mcp.WireframeTools
import io.telrarel.orknux.server.workspace.ModelNotChatException
import io.telrarel.orknux.server.workspace.ModelNotFoundForWorkspaceException
import org.slf4j.LoggerFactory
import org.springframework.context.annotation.Lazy
import org.springframework.stereotype.Service

/**
 * Answers the Design editor's chat panel.
 *
 * Tool calls are dispatched through [orknux] like every other tool call.
 */
@Service
class WireframeChat(
    private val models: ModelChatClient,
    private val catalogue: ModelService,
    @param:Lazy private val orknux: OrknuxTools,
    private val sessions: LlmSessionRecorder,
    private val settings: InstallationSettings,
    private val spend: SessionSpend,
    private val errors: ErrorRecorder,
) {

    /**
     * Asks [modelId] about [wireframe], offering it the drawing tools and nothing else,
     * and returns what it says.
     */
    fun answer(wireframe: WireframeView, modelId: Long, said: List<ChatTurn>, asker: String): String {
        // A model from another workspace raises the same exception as a missing one, so a caller
        // cannot tell the two cases apart.
        val model = catalogue.model(modelId) ?: throw ModelNotFoundForWorkspaceException(modelId)
        if (model.workspaceId != wireframe.workspaceId) throw ModelNotFoundForWorkspaceException(modelId)
        if (model.kind != ModelKind.CHAT) throw ModelNotChatException(model.name)

        // Write access is granted so that the drawing tools can save changes to the wireframe.
        val scope = OrknuxScope(workspaceId = wireframe.workspaceId, mayWrite = true)
        val offered = offered(scope)
        // briefing runs before any session is opened, so if a drawing tool is missing, the call
        // throws before anything is recorded.
        val conversation = mutableListOf<ChatTurn>(ChatTurn(role = "system", content = briefing(wireframe, offered)))
        conversation.addAll(said)

        // If opening the session fails, the error is logged and the chat goes on with session
        // null, which means all later session?.let steps are skipped.
        val session = runCatching { sessions.open(wireframe.workspaceId, SESSION_PREFIX, "${wireframe.id}-$asker") }
            .onFailure { log.warn("The wireframe chat could not open a session for {}", asker, it) }
            .getOrNull()
        // Only the most recent user turn in said is recorded. If said has no user turn, nothing is
        // recorded here.
        if (session != null) said.lastOrNull { it.role == "user" }?.let { sessions.userSaid(session, asker, it.content) }

        // The last round is never offered tools, so the model has to answer in it.
        val rounds = settings.chatMaxRounds()
        // With rounds = 3, rounds 0 and 1 are offered tools and round 2 is offered none. With
        // rounds of 0 or less, the loop never runs and the method goes straight to the throw
        // below.
        repeat(rounds) { round ->
            val last = round == rounds - 1
            // Spend is added for every reply, including failed ones, and even when session is
            // null.
            when (val reply = models.complete(modelId, conversation, if (last) emptyList() else offered).also { spend.add(session, wireframe.workspaceId, modelId, it) }) {
                is ChatCompletion.Failed -> {
                    session?.let { sessions.note(it, "The model could not answer: ${reply.reason}") }
                    errors.record(wireframe.workspaceId, ErrorSource.MODEL, model.name, message = reply.reason, sessionId = session)
                    // A single failed completion ends the whole answer. No later round is tried.
                    throw WireframeAnswerFailedException(reply.reason)
                }
                is ChatCompletion.Answered -> {
                    session?.let { sessions.agentSaid(it, SPEAKER, reply.content) }
                    // The first plain-text reply ends both the loop and the method.
                    return reply.content
                }
                is ChatCompletion.CalledTools -> {
                    // The model's own tool-call turn is added before the results, so that each
                    // result follows the call it answers.
                    conversation.add(reply.turn)
                    for (call in reply.calls) {
                        // Recorded before it runs.
                        val line = session?.let { sessions.toolCalled(it, call.name, call.arguments) }
                        // The model's word for a tool is checked against what was offered, not just
                        // against what the scope could do.
                        val result = if (offered.any { it.name == call.name }) {
                            orknux.run(scope, call.name, call.arguments)
                        } else {
                            """{"error":"There is no tool called ${call.name} here"}"""
                        }
                        // line is null when no session was opened, and it is passed on unchanged.
                        sessions.toolReturned(line, result)
                        // The result goes back under role "user", and toolCallId ties it to the
                        // call it answers.
                        conversation.add(ChatTurn(role = "user", content = result, toolCallId = call.id))
                    }
                }
            }
        }
        // This is reached only when every round ended in tool calls.
        session?.let { sessions.note(it, "The model asked for a tool when it was offered none.") }
        throw WireframeAnswerFailedException("it asked for a tool when it was offered none")
    }

    /**
     * What may be called here: the tools of the scope that are in [WireframeTools.DRAWING].
     */
    fun offered(scope: OrknuxScope): List<ToolSpec> = orknux.specs(scope).filter { it.name in WireframeTools.DRAWING }

    /** The system prompt for the wireframe chat. */
    fun briefing(wireframe: WireframeView, offered: List<ToolSpec>): String {
        val named = offered.map { it.name }.toSet()
        // error() throws IllegalStateException, so the prompt cannot name a tool that the model
        // was not offered.
        fun tool(name: String) = if (name in named) "`$name`" else error("$name is not offered")
        return buildString {
            append(
                "You draw wireframes in the Orknux Design editor: low-fidelity, greyscale screens, like a designer's first sketch in Figma - colours, gradients, borders and shadows only where you are asked for them, through the style props the tools describe. " +
                    "You are working on the wireframe \"${wireframe.name}\" (id ${wireframe.id}). " +
                    "The person sees it beside this conversation, and every change you save appears on it as soon as you answer, where they can go on editing it by hand. ",
            )
            append(
                "Read it with ${tool("orknux_wireframe")} before changing it. " +
                    "Add, move, resize, re-word or remove elements with ${tool("orknux_change_wireframe")}; " +
                    "replace the whole drawing with ${tool("orknux_draw_wireframe")} only when you are asked for something new. ",
            )
            append(
                "Coordinates are whole pixels from the top left. " +
                    "A frame is one screen: 390 by 844 for a phone, 1440 by 900 for a desktop, 768 by 1024 for a tablet. " +
                    "Put a screen's elements inside its frame, and put frames side by side 80 pixels apart. " +
                    "Line things up on an 8-pixel grid, leave 16 to 24 pixels of margin, and use real, short words - labels a product would have, not lorem ipsum. ",
            )
            append(
                "When you have drawn, say in one or two sentences what you did. Do not describe the coordinates. " +
                    "The person already has this wireframe open beside you, so never link to it or give its address, even though the tools answer one.",
            )
        }
    }

    private companion object {
        private val log = LoggerFactory.getLogger(WireframeChat::class.java)

        /**
         * This prefix is passed to sessions.open together with the key "<wireframe id>-<asker>".
         */
        const val SESSION_PREFIX = "wireframe"

        /**
         * This label names the model's side of the conversation when agentSaid records its answer.
         */
        const val SPEAKER = "Wireframe chat"
    }
}
