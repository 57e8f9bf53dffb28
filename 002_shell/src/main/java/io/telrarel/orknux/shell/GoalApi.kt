package io.telrarel.orknux.shell

import com.fasterxml.jackson.databind.JsonNode

/**
 * The goal of a chat on the server (`chatGoal`, `startChatGoal`, `stopChatGoal`): what `/goal` starts,
 * shows and stops, and the models one may name as its reviewer.
 */
class GoalApi(private val client: OrknuxClient) {

    /** The chat's goal, or null when it has none. */
    fun current(chatId: String): GoalState? =
        stateOf(client.graphql("query ChatGoal(${'$'}chatId: ID!) { chatGoal(chatId: ${'$'}chatId) { $FIELDS } }",
            Api.vars("chatId" to chatId))["chatGoal"])

    fun start(chatId: String, request: GoalRequest, reviewerId: String?): GoalState {
        val input = Json.obj().put("goal", request.goal).put("condition", request.condition)
        request.max?.let { input.put("maxIterations", it) }
        reviewerId?.let { input.put("reviewerModelId", it) }
        val variables = Json.obj().put("chatId", chatId)
        variables.set<JsonNode>("input", input)
        val data = client.graphql(
            "mutation StartChatGoal(${'$'}chatId: ID!, ${'$'}input: StartChatGoalInput!) { startChatGoal(chatId: ${'$'}chatId, input: ${'$'}input) { $FIELDS } }",
            variables,
        )
        return stateOf(data["startChatGoal"]) ?: throw OrknuxException("The server did not start the goal.")
    }

    fun stop(chatId: String) {
        client.graphql("mutation StopChatGoal(${'$'}chatId: ID!) { stopChatGoal(chatId: ${'$'}chatId) { id } }",
            Api.vars("chatId" to chatId))
    }

    /** The workspace's models, by the names a reviewer is chosen with. */
    fun models(workspaceId: String): List<Model> =
        client.graphql("query Models(${'$'}workspaceId: ID!) { models(workspaceId: ${'$'}workspaceId) { id name } }",
            Api.vars("workspaceId" to workspaceId))
            .list("models").mapNotNull { m -> m.str("id")?.let { Model(it, m.str("name") ?: it) } }

    private fun stateOf(node: JsonNode?): GoalState? {
        if (node == null || node.isNull) return null
        return GoalState(
            goal = node.str("goal") ?: "",
            condition = node.str("condition") ?: "",
            iteration = node.long("iteration")?.toInt() ?: 0,
            maxIterations = node.long("maxIterations")?.toInt(),
            status = node.str("status") ?: "",
            lastFeedback = node.str("lastFeedback"),
        )
    }

    private companion object {
        const val FIELDS = "id goal condition iteration maxIterations status lastFeedback"
    }
}
