package io.telrarel.orknux.server.model

import io.telrarel.orknux.connector.model.ChatTurn
import io.telrarel.orknux.server.action.ScriptTimeouts
import io.telrarel.orknux.server.chat.ChatCompaction
import io.telrarel.orknux.server.model.ModelTestSupport.data
import io.telrarel.orknux.server.model.ModelTestSupport.refusal
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import io.telrarel.orknux.server.research.ResearchReviewRounds
import io.telrarel.orknux.server.workspace.WorkspaceRepository
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.data.repository.findByIdOrNull

/** Providers and models as an administrator keeps them, against the model provider stand-in. */
class ModelAPITest : ModelSpringTest() {

    /**
     * These beans show how the saved settings are used, not only how they read back.
     */
    @Autowired lateinit var timeouts: ScriptTimeouts
    @Autowired lateinit var compaction: ChatCompaction
    @Autowired lateinit var reviews: ResearchReviewRounds
    @Autowired lateinit var workspaces: WorkspaceRepository

    @Test
    fun `a workspace's marker, voice, research, quick chat, compaction, script and task settings are set, read back and used, and each out of range is refused`() {
        val ws = ModelTestSupport.workspace(graphql)
        val model = ModelTestSupport.chatModel(graphql, ws)
        val update = "mutation(\$id: ID!, \$i: UpdateWorkspaceInput!) { updateWorkspace(id: \$id, input: \$i) { commandMarker voicePauseEndsTurnMs voiceBargeInMs " +
            "voiceSpeechChunking researchReviewRounds researchFollowUps quickChatModelId quickChatMayWrite compactionThresholdTokens compactionSummaryTokens " +
            "scriptTimeoutSeconds taskTurns } }"
        // Each input carries the name, then the given fields. On a clash the right-hand pair wins.
        fun input(vararg set: Pair<String, Any?>) = mapOf("id" to ws, "i" to mapOf("name" to "Settings $ws") + set)
        // Voice turn-taking goes in as one nested input but reads back as three flat voice fields.
        val set = data(graphql, update, input("commandMarker" to "::", "voiceTurnTaking" to mapOf("pauseEndsTurnMs" to 2_000, "bargeInMs" to 0, "speechChunking" to "SENTENCE"),
            "researchReviewRounds" to 3, "researchFollowUps" to 0, "quickChatModelId" to model, "quickChatMayWrite" to true,
            "compactionThresholdTokens" to 2_000, "compactionSummaryTokens" to 500, "scriptTimeoutSeconds" to 90, "taskTurns" to 7))["updateWorkspace"]
        // quickChatModelId reads back as a string ID, hence model.toString().
        assertEquals(mapOf("commandMarker" to "::", "voicePauseEndsTurnMs" to 2_000, "voiceBargeInMs" to 0, "voiceSpeechChunking" to "SENTENCE",
            "researchReviewRounds" to 3, "researchFollowUps" to 0, "quickChatModelId" to model.toString(), "quickChatMayWrite" to true,
            "compactionThresholdTokens" to 2_000, "compactionSummaryTokens" to 500, "scriptTimeoutSeconds" to 90, "taskTurns" to 7), set)
        // 90 seconds comes back as 90_000 milliseconds for a function with no timeout of its own,
        // here null.
        assertEquals(90_000L, timeouts.forFunction(null, ws))
        assertEquals(3, reviews.of(ws))
        val workspace = workspaces.findByIdOrNull(ws)
        // With a threshold of 2_000 tokens, a 4_000-character turn is not due for compaction and a
        // 12_000-character turn is.
        assertEquals(listOf(false, true), listOf(4_000, 12_000).map { compaction.due(workspace, listOf(ChatTurn("user", "x".repeat(it)))) })

        // Each wrong value goes alone beside the name and must be refused with its own code. For
        // example, 601 seconds is refused where 90 was taken, and a 2_000-token summary where 500
        // was.
        listOf(
            "CommandMarkerInvalid" to input("commandMarker" to "a!"),
            "VoiceTurnTakingRefused" to input("voiceTurnTaking" to mapOf("pauseEndsTurnMs" to 100)),
            "ResearchReviewRoundsOutOfRange" to input("researchReviewRounds" to 0),
            "ResearchFollowUpsOutOfRange" to input("researchFollowUps" to -1),
            "CompactionThresholdInvalid" to input("compactionThresholdTokens" to 0),
            "CompactionSummaryInvalid" to input("compactionSummaryTokens" to 0),
            "CompactionSummaryTooLong" to input("compactionSummaryTokens" to 2_000),
            "ScriptTimeoutOutOfRange" to input("scriptTimeoutSeconds" to 601),
            "TaskTurnsOutOfRange" to input("taskTurns" to 0),
        ).forEach { (code, wrong) -> assertEquals(code, refusal(graphql, update, wrong)) }
    }

    @Test
    fun `a provider is added, checked and its models discovered, a chat model is added and enabled, and a taken name, a bad endpoint and a kind it does not hold are refused`() {
        val ws = ModelTestSupport.workspace(graphql)
        val add = "mutation(\$w: ID!, \$i: ModelProviderInput!) { createModelProvider(workspaceId: \$w, input: \$i) { id name type } }"
        val local = mapOf("name" to "Local", "type" to "LLAMA_CPP", "endpoint" to ModelStandIn.endpoint, "authMethod" to "NONE")
        val provider = data(graphql, add, mapOf("w" to ws, "i" to local))["createModelProvider"] as Map<*, *>
        val id = provider["id"]

        val check = data(graphql, "mutation(\$p: ID!) { checkModelProvider(id: \$p) { connected message } }", mapOf("p" to id))["checkModelProvider"] as Map<*, *>
        assertEquals(true, check["connected"], check["message"].toString())
        val offered = data(graphql, "query(\$p: ID!) { discoverModels(providerId: \$p) }", mapOf("p" to id))["discoverModels"]
        // The discovered models come back sorted.
        assertEquals(ModelStandIn.MODELS.sorted(), offered)

        val model = data(graphql, "mutation(\$w: ID!, \$p: ID!) { createModel(workspaceId: \$w, input: {providerId: \$p, name: \"Tiny\", modelId: \"tiny-chat\", kind: CHAT}) { id enabled } }",
            mapOf("w" to ws, "p" to id))["createModel"] as Map<*, *>
        // A new model starts disabled.
        assertEquals(false, model["enabled"])
        data(graphql, "mutation(\$m: ID!) { setModelEnabled(id: \$m, enabled: true) { id } }", mapOf("m" to model["id"]))
        val listed = data(graphql, "query(\$w: ID!) { models(workspaceId: \$w) { id name enabled } }", mapOf("w" to ws))["models"]
        assertEquals(listOf(mapOf("id" to model["id"], "name" to "Tiny", "enabled" to true)), listed)

        // The same input again is refused because the name is already taken in this workspace.
        assertEquals("ModelProviderNameTaken", refusal(graphql, add, mapOf("w" to ws, "i" to local)))
        // The name is changed so that only the endpoint, which has no scheme, is at fault.
        assertEquals("ModelProviderEndpointInvalid", refusal(graphql, add, mapOf("w" to ws, "i" to local + ("name" to "Other") + ("endpoint" to "localhost:8080"))))
        // The provider does not offer IMAGE for this model, so creating it is refused.
        val image = refusal(graphql, "mutation(\$w: ID!, \$p: ID!) { createModel(workspaceId: \$w, input: {providerId: \$p, name: \"Painter\", modelId: \"tiny-chat\", kind: IMAGE}) { id } }",
            mapOf("w" to ws, "p" to id))
        assertEquals("ModelKindNotOffered", image)
        // None of the refused adds left a provider behind.
        assertTrue((data(graphql, "query(\$w: ID!) { modelProviders(workspaceId: \$w) { name } }", mapOf("w" to ws))["modelProviders"] as List<*>).size == 1)
    }

    @Test
    fun `a model an agent answers through, and its provider, can't be removed while the agent stands, nor one an agent makes temporary agents with`() {
        val ws = ModelTestSupport.workspace(graphql)
        val model = ModelTestSupport.chatModel(graphql, ws)
        // chatModel made exactly one provider here, and single() fails otherwise.
        val provider = (data(graphql, "query(\$w: ID!) { modelProviders(workspaceId: \$w) { id } }", mapOf("w" to ws))["modelProviders"] as List<*>).single().let { (it as Map<*, *>)["id"] }
        val agent = (data(graphql, "mutation(\$w: ID!) { createAgent(input: {workspaceId: \$w, name: \"Helper\", type: LLM, systemPrompt: \"Helps.\"}) { id } }",
            mapOf("w" to ws))["createAgent"] as Map<*, *>)["id"]
        data(graphql, "mutation(\$a: ID!, \$m: ID) { updateAgent(id: \$a, input: {name: \"Helper\", modelId: \$m}) { id } }", mapOf("a" to agent, "m" to model))

        // The agent's modelId holds the model, and through it the provider.
        assertEquals("ModelInUse", refusal(graphql, "mutation(\$m: ID!) { deleteModel(id: \$m) }", mapOf("m" to model)))
        assertEquals("ModelProviderInUse", refusal(graphql, "mutation(\$p: ID!) { deleteModelProvider(id: \$p) }", mapOf("p" to provider)))
        data(graphql, "mutation(\$a: ID!) { deleteAgent(id: \$a) }", mapOf("a" to agent))
        // An agent that makes temporary agents with the model holds it too.
        val maker = (data(graphql, "mutation(\$w: ID!) { createAgent(input: {workspaceId: \$w, name: \"Maker\", type: LLM, systemPrompt: \"Makes.\"}) { id } }",
            mapOf("w" to ws))["createAgent"] as Map<*, *>)["id"]
        // creatableModelIds alone is enough to hold the model.
        data(graphql, "mutation(\$a: ID!, \$m: ID!) { updateAgent(id: \$a, input: {name: \"Maker\", creatableModelIds: [\$m]}) { id } }", mapOf("a" to maker, "m" to model))
        assertEquals("ModelInUse", refusal(graphql, "mutation(\$m: ID!) { deleteModel(id: \$m) }", mapOf("m" to model)))
        data(graphql, "mutation(\$a: ID!) { deleteAgent(id: \$a) }", mapOf("a" to maker))
        // With both agents gone, the provider can be deleted and the call answers true.
        assertEquals(true, data(graphql, "mutation(\$p: ID!) { deleteModelProvider(id: \$p) }", mapOf("p" to provider))["deleteModelProvider"])
    }
}
