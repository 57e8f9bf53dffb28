package io.telrarel.orknux.server.agent

import io.telrarel.orknux.server.model.ModelSpringTest
import io.telrarel.orknux.server.model.ModelTestSupport.chatModel
import io.telrarel.orknux.server.model.ModelTestSupport.data
import io.telrarel.orknux.server.model.ModelTestSupport.refusal
import io.telrarel.orknux.server.model.ModelTestSupport.workspace
import kotlin.test.Test
import kotlin.test.assertEquals

/** An agent's life: made, listed as the shell lists it, changed, refused where it must be, removed. */
class AgentAPITest : ModelSpringTest() {

    private val create = "mutation(\$w: ID!, \$n: String!) { createAgent(input: {workspaceId: \$w, name: \$n, type: LLM, systemPrompt: \"Helps.\"}) { id } }"
    private val update = "mutation(\$id: ID!, \$in: UpdateAgentInput!) { updateAgent(id: \$id, input: \$in) { name modelId modelName tools skillCatalogs memoryCatalogs maxTools maxRounds agentIds } }"

    @Test
    fun `an agent is made, listed, changed, refused and removed`() {
        val ws = workspace(graphql)
        val model = chatModel(graphql, ws)
        val id = (data(graphql, create, mapOf("w" to ws, "n" to "Helper"))["createAgent"] as Map<*, *>)["id"]

        // The shell's own query.
        val listed = data(graphql,
            "query WorkspaceAgents(\$workspaceId: ID!, \$page: Int!, \$size: Int!) { workspaceAgents(workspaceId: \$workspaceId, page: \$page, size: \$size) { content { id name description enabled skillCatalogs hiddenSkills } } }",
            mapOf("workspaceId" to ws, "page" to 0, "size" to 200))
        // A new agent is enabled with no description, and its catalog lists come back empty rather
        // than null.
        assertEquals(listOf(mapOf("id" to id, "name" to "Helper", "description" to null, "enabled" to true, "skillCatalogs" to emptyList<String>(), "hiddenSkills" to emptyList<String>())),
            (listed["workspaceAgents"] as Map<*, *>)["content"])

        val asker = (data(graphql, create, mapOf("w" to ws, "n" to "Asker"))["createAgent"] as Map<*, *>)["id"]
        val changed = data(graphql, update, mapOf("id" to asker, "in" to mapOf(
            "name" to "Asker", "modelId" to model, "tools" to listOf("lookup"), "skillCatalogs" to listOf("Howtos"),
            "memoryCatalogs" to listOf("General"), "maxTools" to 12, "maxRounds" to 8, "agentIds" to listOf(id),
        )))["updateAgent"] as Map<*, *>
        // IDs come back as strings. The server returns more tools than were sent: the four after
        // lookup are added by the server, in this order.
        assertEquals(mapOf("name" to "Asker", "modelId" to model.toString(), "modelName" to "Tiny", "tools" to listOf("lookup", "ask_person", "session_usage", "app_link", "ask_agent"),
            "skillCatalogs" to listOf("Howtos"), "memoryCatalogs" to listOf("General"), "maxTools" to 12, "maxRounds" to 8,
            "agentIds" to listOf(id)), changed)

        // Names are unique within a workspace, and Helper is already taken.
        assertEquals("AgentNameTaken", refusal(graphql, create, mapOf("w" to ws, "n" to "Helper")))
        assertEquals("AgentNameInvalid", refusal(graphql, create, mapOf("w" to ws, "n" to "  ")))
        // This model is made without this workspace, so the agent may not use it.
        val elsewhere = chatModel(graphql)
        assertEquals("AgentModelUnusable", refusal(graphql, update, mapOf("id" to id, "in" to mapOf("name" to "Helper", "modelId" to elsewhere))))
        val remove = "mutation(\$id: ID!) { deleteAgent(id: \$id) }"
        // Helper is listed in Asker's agentIds, so it can't be removed while Asker exists.
        assertEquals("AgentInUse", refusal(graphql, remove, mapOf("id" to id)))

        // Order matters here: Asker goes first, which frees Helper for the next deletion.
        assertEquals(true, data(graphql, remove, mapOf("id" to asker))["deleteAgent"])
        assertEquals(true, data(graphql, remove, mapOf("id" to id))["deleteAgent"])
        assertEquals(0, ((data(graphql, "query(\$w: ID!) { workspaceAgents(workspaceId: \$w) { totalElements } }", mapOf("w" to ws))["workspaceAgents"]) as Map<*, *>)["totalElements"])
    }

    @Test
    fun `switching the flag tools off requires them of every agent and shows them with none`() {
        val ws = workspace(graphql)
        val id = (data(graphql, create, mapOf("w" to ws, "n" to "Flagger"))["createAgent"] as Map<*, *>)["id"]
        data(graphql, "mutation(\$id: ID!) { updateAgent(id: \$id, input: {name: \"Flagger\", requiredTools: [\"lookup\"]}) { id } }", mapOf("id" to id))
        val required = "query(\$id: ID!) { agent(id: \$id) { requiredTools } }"
        fun set(adjustable: Boolean) = ((data(graphql, "mutation(\$a: Boolean!) { setSessionFlagToolsAdjustable(adjustable: \$a) { sessionFlagToolsAdjustable } }",
            mapOf("a" to adjustable))["setSessionFlagToolsAdjustable"]) as Map<*, *>)["sessionFlagToolsAdjustable"]
        // While the flag tools are not adjustable, requiredTools shows only what was set.
        assertEquals(false, set(false))
        assertEquals(listOf("lookup"), (data(graphql, required, mapOf("id" to id))["agent"] as Map<*, *>)["requiredTools"])
        assertEquals(true, set(true))
        // Once adjustable, flag_session and unflag_session are listed after the agent's own
        // required tool.
        assertEquals(listOf("lookup", "flag_session", "unflag_session"), (data(graphql, required, mapOf("id" to id))["agent"] as Map<*, *>)["requiredTools"])
    }
}
