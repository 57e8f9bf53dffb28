package io.telrarel.orknux.server.diagram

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
import io.telrarel.orknux.server.mcp.DiagramTools
import io.telrarel.orknux.server.mcp.OrknuxScope
import io.telrarel.orknux.server.mcp.OrknuxTools
import io.telrarel.orknux.server.workspace.ModelNotChatException
import io.telrarel.orknux.server.workspace.ModelNotFoundForWorkspaceException
import org.slf4j.LoggerFactory
import org.springframework.context.annotation.Lazy
import org.springframework.stereotype.Service
import java.util.UUID

/**
 * The conversation beside a diagram.
 *
 * The model reads and changes the diagram it is opened on through the editing tools, and is
 * offered no others.
 */
@Service
class DiagramChat(
    private val models: ModelChatClient,
    private val catalogue: ModelService,
    @Lazy private val orknux: OrknuxTools,
    @Lazy private val tools: DiagramTools,
    private val sessions: LlmSessionRecorder,
    private val settings: InstallationSettings,
    private val spend: SessionSpend,
    private val errors: ErrorRecorder,
) {
  /**
   * Answers one turn: the tools it asked for run against the diagram that is open, for as long as
   * it asks. Each call goes to the same model, which sees the result and either answers or asks
   * again. Running out of rounds is an error rather than an empty answer.
   */
  fun answer(diagram: DiagramView, modelId: Long, said: List<ChatTurn>, asker: String): String {
    // A model from another workspace is refused the same way as one that does not exist, so the
    // caller cannot tell them apart.
    val model = catalogue.model(modelId)
      ?: throw ModelNotFoundForWorkspaceException(modelId)
    if (model.workspaceId != diagram.workspaceId) {
      throw ModelNotFoundForWorkspaceException(modelId)
    }
    if (model.kind != ModelKind.CHAT) {
      throw ModelNotChatException(model.name)
    }

    // A scope of its own for each turn; the tools it may reach are narrowed to the editing set below.
    val scope = OrknuxScope(
      workspaceId = diagram.workspaceId,
      mayWrite = true,
      diagramTurn = UUID.randomUUID().toString(),
    )
    val available = offered(scope)
    // The briefing goes first, ahead of everything said so far, and is rebuilt on every turn
    // rather than kept in the history.
    val conversation = mutableListOf(ChatTurn("system", briefing(diagram, available)))
    conversation.addAll(said)

    // The session only records the turn; if it cannot be opened the chat still answers, with
    // session null and nothing recorded.
    val session = try {
      sessions.open(diagram.workspaceId, DiagramChat.SESSION_PREFIX, "${diagram.id}-$asker")
    } catch (failure: Throwable) {
      log.warn("The diagram chat could not open a session for {}", asker, failure)
      null
    }
    if (session != null) {
      // Only the latest thing the person said is recorded, since the earlier turns were recorded
      // when they were asked.
      val turn = said.lastOrNull { it.role == "user" }
      if (turn != null) {
        sessions.userSaid(session, asker, turn.content)
      }
    }

    // With zero rounds no call is made and the turn fails at once with the error below.
    val rounds = settings.chatMaxRounds()
    repeat(rounds) { round ->
      val last = round == rounds - 1
      // The last round is offered no tools, which pushes the model to answer in words.
      when (val answer = models.complete(modelId, conversation, if (last) emptyList() else available).also { spend.add(session, diagram.workspaceId, modelId, it) }) {
        is ChatCompletion.Failed -> {
          if (session != null) sessions.note(session, "The model could not answer: ${answer.reason}")
          errors.record(diagram.workspaceId, ErrorSource.MODEL, model.name, answer.reason, sessionId = session)
          throw DiagramAnswerFailedException(answer.reason)
        }
        is ChatCompletion.Answered -> {
          if (session != null) sessions.agentSaid(session, DiagramChat.SPEAKER, answer.content)
          return answer.content
        }
        is ChatCompletion.CalledTools -> {
          // The model's request goes into the conversation before its results, so each result
          // follows the call it answers.
          conversation.add(answer.turn)
          for (call in answer.calls) {
            val called = if (session != null) sessions.toolCalled(session, call.name, call.arguments) else null
            // A name outside the offered set is answered with an error the model can read instead
            // of being run, so it cannot reach tools beyond the editing set.
            val result = if (call.name in available.map { it.name }) {
              tools.run(scope, call.name, call.arguments, personAsking = true)
            } else {
              """{"error":"There is no tool called ${call.name} here"}"""
            }
            // toolReturned is called even when called is null, with no open session.
            sessions.toolReturned(called, result)
            // Each result goes back under the id of the call it answers, so the model can match
            // them when several calls come in one round.
            conversation.add(ChatTurn(role = "user", content = result, toolCallId = call.id))
          }
        }
      }
    }

    // The last round offered no tools, so ending up here means the model asked for one anyway.
    if (session != null) sessions.note(session, "The model asked for a tool when it was offered none.")
    throw DiagramAnswerFailedException("it asked for a tool when it was offered none")
  }

  /** The tools a turn is offered: the editing ones only. */
  fun offered(scope: OrknuxScope): List<ToolSpec> =
    orknux.specs(scope).filter { it.name in DiagramTools.EDITING }

  fun briefing(diagram: DiagramView, offered: List<ToolSpec>): String {
    // The names the briefing may point to; use() fails with IllegalStateException if the prompt
    // names a tool that is not offered, so the two cannot drift apart.
    val named = offered.mapTo(mutableSetOf()) { it.name }

    fun use(name: String): String {
      check(name in named) { "$name is not offered" }
      return "`$name`"
    }

    return buildString {
      append("You work on diagrams in the Orknux diagram editor: boxes for systems, people, steps ")
      append("or ideas, lines for how they connect, and notes on each box for what its label cannot ")
      append("say. ")
      append("You are working on the diagram \"${diagram.name}\" (id ${diagram.id}). The person sees ")
      append("it beside this conversation, and every change you save appears on it as soon as you ")
      append("answer, where they can go on editing it by hand. ")
      if (diagram.description != null) {
        append("It is described as: \"${diagram.description}\". ")
      }
      // Every use() call throws if orknux.specs stops offering that tool in this scope.
      append("Read it with ${use("orknux_diagram")} before changing it, and a node's whole notes ")
      append("with ${use("orknux_diagram_node")}. Add, move, relabel, recolour, connect or remove ")
      append("things with ${use("orknux_change_diagram")}, in one call where you can. ")
      append("Lay it out on a grid: nodes about 160 by 60, 80 pixels apart, flowing left to right ")
      append("or top to bottom, and a group drawn around the nodes it holds. Keep labels to a few ")
      append("words and put the detail in notes, ${diagram.noteCharactersMost} characters at most ")
      append("per node. ")
      append("After moving boxes or adding lines, route the lines around the boxes with ")
      append("${use("orknux_route_diagram")} and check the diagram with ")
      append("${use("orknux_check_diagram")}: it names lines on each other, lines through boxes and ")
      append("labels that cannot be read. Fix what it finds - route again, or move and resize boxes ")
      append("- and say what is still wrong if you could not. ")
      append("When you have changed it, say in one or two sentences what you did. Do not describe ")
      append("the coordinates. ")
      append("The person already has this diagram open beside you, so never link to it or give its ")
      append("address, even though the tools answer one.")
    }
  }

  private companion object {
    const val SPEAKER = "Diagram chat"

    /** The kind of session this chat opens. */
    const val SESSION_PREFIX = "diagram"

    /**
     * The logger is shared by every instance through the companion object.
     */
    val log = LoggerFactory.getLogger(DiagramChat::class.java)
  }
}
