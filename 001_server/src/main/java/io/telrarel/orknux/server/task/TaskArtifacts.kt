package io.telrarel.orknux.server.task

import io.telrarel.orknux.connector.model.ToolCall
import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.agent.Agent
import io.telrarel.orknux.server.chat.AgentTools
import io.telrarel.orknux.server.chat.BuiltInTools
import io.telrarel.orknux.server.chat.ToolShed
import io.telrarel.orknux.server.workflow.SavedArtifacts
import org.springframework.stereotype.Service

/**
 * The tool shed a background task's turn gets when artifacts are offered and the agent
 * isn't already granted save_artifact: just that one tool, saved through [AgentTools].
 */
@Service
class TaskArtifacts(private val tools: AgentTools, private val artifacts: SavedArtifacts) {

    fun shed(agent: Agent, session: Long): ToolShed? {
        // Returns null when artifacts aren't offered or the agent already has save_artifact, so
        // the tool is never offered twice.
        if (!artifacts.offered() || BuiltInTools.granted(agent, "save_artifact")) return null
        return object : ToolShed {
            /**
             * Filtered by name, giving an empty list if ARTIFACT_TOOLS lacks save_artifact.
             */
            override fun specs(): List<ToolSpec> =
                AgentTools.ARTIFACT_TOOLS.filter { it.name == "save_artifact" }

            override fun handles(name: String) = name == "save_artifact"

            /**
             * Every handled call goes to saveArtifact under this turn's session.
             */
            override fun run(call: ToolCall) =
                tools.saveArtifact(agent, call, session)
        }
    }
}
