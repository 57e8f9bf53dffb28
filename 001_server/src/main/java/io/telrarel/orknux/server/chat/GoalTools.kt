/*
 * Offers an agent one tool, goal_start, which starts a goal in the chat tied to the current model
 * session. A caller first asks shed for a ToolShed; the returned Shed holds the chat id and agent,
 * so run can reach no other chat. run parses the call's JSON arguments loosely, builds a
 * GoalRequest and passes it to ChatGoals.start under the agent's name. Both success and refusal
 * come back as a JSON string that the model reads as the tool's result.
 */
package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.ToolCall
import io.telrarel.orknux.connector.model.ToolParameterSpec
import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.agent.Agent
import org.springframework.context.annotation.Lazy
import org.springframework.stereotype.Service
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper

/**
 * The agent sets its own goal. [ChatGoals] owns the reviewer and the iterations, and
 * here the agent may only start one.
 *
 * The tool is offered in a chat to an agent that is not temporary and may create
 * agents with at least one model, and the shed names the chat, so a call can only
 * ever set that chat's goal.
 */
@Service
class GoalTools(
    @Lazy private val goals: ChatGoals,
    private val chats: ChatSessionRepository,
    private val mapper: ObjectMapper,
) {
    /**
     * The chat's shed. Null for a temporary agent, for an agent without creatable
     * models, and for any call without a chat.
     */
    fun shed(agent: Agent, session: Long?): ToolShed? {
        // No session or a temporary agent means no tool is offered at all.
        if (session == null || agent.temporary) return null
        if (agent.creatableModelIds.isEmpty()) return null

        // A session with no chat row yields no shed; a found chat whose id is null makes
        // requireNotNull throw IllegalArgumentException.
        val chat = chats.findFirstByLlmSessionId(session) ?: return null
        return Shed(requireNotNull(chat.id), agent)
    }

    private inner class Shed(private val chatId: Long, private val agent: Agent) : ToolShed {
        /**
         * Every shed returns the same shared SPECS list.
         */
        override fun specs() = SPECS

        override fun handles(name: String) = name == START

        override fun run(call: ToolCall): String {
            // Blank arguments are read as "{}", so every field falls back to its default. Text
            // that fails to parse is answered with an error object rather than an exception.
            val tree = call.arguments.ifBlank { "{}" }.let { runCatching { mapper.readTree(it) }.getOrNull() }
                ?: return mapper.writeValueAsString(mapOf("error" to "The arguments were not JSON."))

            return try {
                // Missing or non-string goal and condition arrive as empty strings, while the
                // iteration count, reviewer and instructions may be null. Only
                // ChatGoalRefusedException is caught here, so any other failure from start leaves
                // run.
                val goal =
                    goals.start(
                        chatId,
                        GoalRequest(
                            goal = tree.text(GOAL).orEmpty(),
                            condition = tree.text(CONDITION).orEmpty(),
                            maxIterations = tree.number(MAX),
                            reviewerModelId = tree.number(REVIEWER)?.toLong(),
                            reviewerInstructions = tree.text(INSTRUCTIONS),
                        ),
                        by = agent.name,
                        working = true,
                    )
                // The reported iteration is always 1, because the turn that made this call counts
                // as the first pass.
                mapper.writeValueAsString(
                    mapOf(
                        "goal" to goal.goal,
                        "condition" to goal.condition,
                        "iteration" to "1 of ${goal.maxIterations}",
                        "note" to
                            "This turn is the first iteration: work on the goal now. When it ends " +
                            "a reviewer judges the condition, and if it is not met you are given " +
                            "its feedback and another turn.",
                    )
                )
            } catch (refused: ChatGoalRefusedException) {
                // A refusal is handed back as the tool's result.
                mapper.writeValueAsString(mapOf("error" to refused.message))
            }
        }
    }

    /** A number, or a string holding one. */
    private fun JsonNode.number(name: String): Int? {
        // path gives a missing node instead of null, so an absent field ends in the else branch.
        // For example, 5 gives 5, " 7 " gives 7 and "seven" gives null.
        val node = path(name)
        return when {
            node.isNumber -> node.asInt()
            node.isString -> node.asString().trim().toIntOrNull()
            else -> null
        }
    }

    /**
     * Only a string node counts, so a goal sent as a number is read as null.
     */
    private fun JsonNode.text(name: String): String? = path(name).takeIf { it.isString }?.asString()

    companion object {
        // Public because the shed's handles check and SPECS both match calls on this name.
        const val START = "goal_start"

        private const val GOAL = "goal"
        private const val CONDITION = "condition"
        private const val MAX = "maxIterations"
        private const val REVIEWER = "reviewerModelId"
        private const val INSTRUCTIONS = "reviewerInstructions"

        // Only goal and condition are required. maxIterations and reviewerModelId are advertised
        // as integers, though number() also accepts digits sent inside a string.
        val SPECS =
            listOf(
                ToolSpec(
                    name = START,
                    description =
                        "Sets a goal in this chat and keeps you working on it until it is met: " +
                            "after each of your turns a reviewer - an agent you do not control - " +
                            "judges whether the condition is met, and if not, you are given its " +
                            "feedback and another turn, up to maxIterations. Use it for work that " +
                            "needs several passes to get right. This turn is the first.",
                    parameters =
                        listOf(
                            ToolParameterSpec(GOAL, "What to achieve.", true),
                            ToolParameterSpec(
                                CONDITION,
                                "When it counts as met, in words the reviewer can check.",
                                true,
                            ),
                            ToolParameterSpec(
                                MAX,
                                "How many turns at most; left out, the installation's default.",
                                false,
                                schema = mapOf("type" to "integer"),
                            ),
                            ToolParameterSpec(
                                REVIEWER,
                                "Which model reviews, by id: one you may create agents with. " +
                                    "Left out, your own model.",
                                false,
                                schema = mapOf("type" to "integer"),
                            ),
                            ToolParameterSpec(
                                INSTRUCTIONS,
                                "Anything the reviewer should hold the work to. Optional.",
                                false,
                            ),
                        ),
                )
            )
    }
}
