package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.agent.Agent
import io.telrarel.orknux.server.llm.LlmSessionRecorder
import io.telrarel.orknux.server.llm.SessionFrames
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import org.springframework.stereotype.Component

/**
 * Holds a session's [SessionFrames.Frame] from turn to turn, so that the system prompt and the list of tools its model
 * was given stay as they were (a provider keeps what it has read only while they do): the tools a hunting model loaded
 * join the list where its provider takes them ([LoadedTools.JOIN]), and what differs since the frame was last seen is
 * told to the conversation in a note ([ConversationFrame.changes]). A frame kept for another agent or model, for an
 * earlier edit of the agent than its grants in the conversation, or for a model that hunted otherwise, is made anew.
 */
@Component
class SessionFraming(
    private val frames: SessionFrames,
    private val recorder: LlmSessionRecorder,
    private val ceilings: ToolCeilings,
    private val tuning: Tuning,
) {
    /** What a turn sends: the kept system prompt and tools (with [ToolRun] where it holds tools outside them), and the note of what changed. */
    data class Framed(val system: String?, val tools: List<ToolSpec>, val note: String?)

    /**
     * The frame of [session] for a turn whose fresh [system] prompt and [tools] would be these, of all the tools [held]
     * (those offered and the findable ones); kept for the next turn.
     */
    fun framed(agent: Agent, modelId: Long, session: Long, system: String?, tools: List<ToolSpec>, held: List<ToolSpec>, hunting: Boolean): Framed {
        /**
         * An agent without an id keeps no frame. The fresh prompt and tools go out as they are,
         * with no note, and nothing is written.
         */
        val agentId = agent.id ?: return Framed(system, tools, null)
        val stamp = SessionFrames.stampOf(agent.lastModifiedAt)
        /**
         * A kept frame is used only if its agent, model, agent edit stamp and hunting all match
         * this turn. Any mismatch makes the frame anew from this turn's prompt and tools.
         */
        val kept = frames.read(session)?.takeIf { it.agentId == agentId && it.modelId == modelId && it.agentStamp == stamp && it.hunting == hunting }
        val frame = kept ?: SessionFrames.Frame(agentId, modelId, stamp, system, tools, hunting, system, held.associate { it.name to SessionFrames.shapeOf(it) })
        val found = recorder.toolsFound(session)
        /**
         * Found tools join the list only for a hunting model whose provider takes them there, and
         * only up to the model's cap.
         */
        val joined = if (hunting && ceilings.loading(modelId) == LoadedTools.JOIN) ConversationFrame.joined(frame, found, held, ceilings.cap(modelId)) else frame
        val (note, signed) = ConversationFrame.changes(joined, system, held, found, whole())
        /**
         * The frame is written only when it differs from the one read, so an unchanged turn costs
         * no write.
         */
        if (signed != kept) frames.write(session, signed)
        val carried = signed.tools.map { it.name }.toSet()
        /**
         * ToolRun is added to what is sent, never to the stored frame. It is added only when some
         * held tool is not carried and ToolRun itself is not.
         */
        val run = ToolRun.SPEC.takeIf { ToolRun.NAME !in carried && held.any { it.name !in carried } }
        return Framed(signed.system, signed.tools + listOfNotNull(run), note)
    }

    /** How many tools that arrive are written out whole in a note, the rest summed up in a line each. */
    fun whole(): Int = tuning[Tunable.TOOLS_LOADED_AT_ONCE]
}
