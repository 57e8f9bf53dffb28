package io.telrarel.orknux.server.attachment

import com.sun.net.httpserver.HttpServer
import io.telrarel.orknux.server.Caller
import io.telrarel.orknux.server.StandInDirectory
import io.telrarel.orknux.server.diagram.DiagramWebPictures
import io.telrarel.orknux.server.model.ModelStandIn
import java.net.InetSocketAddress
import java.nio.file.Files
import java.time.Duration
import java.time.Instant
import java.util.concurrent.atomic.AtomicInteger
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.server.LocalServerPort
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource

/** The installation settings page and the tunables, as an administrator and as someone who is not. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class InstallationSettingsTest {

    /**
     * Spring fills this with the random port the server was started on, and every Caller is built
     * against it.
     */
    @LocalServerPort var port = 0

    @Autowired lateinit var pictures: DiagramWebPictures
    @Autowired lateinit var settings: InstallationSettings

    /**
     * The password is derived from the name, so "ada" signs in with "ada-password"; a failed
     * sign-in stops the test here rather than later.
     */
    private fun signedIn(username: String) =
        Caller(port).also { assertEquals(200, it.signIn(username, "$username-password").status) }

    @Test
    fun `an administrator reads and changes a setting, a value out of range is refused, others are refused`() {
        val ada = signedIn("ada")
        // Expects the default of 8, which holds because the class starts on an empty data
        // directory and no other test changes this value.
        assertEquals(8, ada.graphql("{ installationSettings { chatMaxRounds } }").path("installationSettings").path("chatMaxRounds").asInt())
        assertEquals(12, ada.graphql("mutation { setChatMaxRounds(rounds: 12) { chatMaxRounds } }").path("setChatMaxRounds").path("chatMaxRounds").asInt())
        // The refused value must leave the earlier one in place, as the read below shows.
        assertEquals("ChatRoundsOutOfRange", ada.graphql("mutation { setChatMaxRounds(rounds: 1) { chatMaxRounds } }").path("error").asString())
        assertEquals(12, ada.graphql("{ installationSettings { chatMaxRounds } }").path("installationSettings").path("chatMaxRounds").asInt())

        val brian = signedIn("brian")
        // A signed-in user who is not an administrator is refused both the read and the change.
        assertEquals("AdminRequired", brian.graphql("{ installationSettings { chatMaxRounds } }").path("error").asString())
        assertEquals("AdminRequired", brian.graphql("mutation { setChatMaxRounds(rounds: 20) { chatMaxRounds } }").path("error").asString())
    }

    @Test
    fun `the agent's waits and tool_find's lists are set within their ranges`() {
        val ada = signedIn("ada")
        // Kotlin gives a List component1 to component5, so each row holds exactly five strings to
        // destructure.
        for ((setter, argument, accepted, refused, code) in listOf(
            listOf("setAgentSleepSeconds", "seconds", "60", "0", "SleepSecondsOutOfRange"),
            listOf("setAgentSleepTimes", "times", "0", "101", "SleepTimesOutOfRange"),
            listOf("setToolsNamedInSearch", "count", "20", "501", "ToolsNamedOutOfRange"),
            listOf("setToolSummariesFullUpTo", "count", "50", "9", "SummariesFullOutOfRange"),
            listOf("setToolSummaryTrimPercent", "percent", "10", "51", "SummaryTrimOutOfRange"),
        )) {
            // The field is the setter without "set", for example "setAgentSleepSeconds" gives
            // "agentSleepSeconds".
            val field = setter.removePrefix("set").replaceFirstChar { it.lowercase() }
            ada.graphql("mutation { $setter($argument: $accepted) { $field } }")
            assertEquals(code, ada.graphql("mutation { $setter($argument: $refused) { $field } }").path("error").asString())
            // Compared as text because the accepted value is a string; equal means the refused
            // value did not replace it.
            assertEquals(accepted, ada.graphql("{ installationSettings { $field } }").path("installationSettings").path(field).asString())
        }
    }

    @Test
    fun `an agent's asks, a step's timeout and a session's window and store are refused out of their ranges`() {
        val ada = signedIn("ada")
        // Only the error is checked, so any field will do as the selection; the setter is passed
        // as the message to name the failing row.
        for ((setter, argument, refused, code) in listOf(
            listOf("setAgentMaxSubagents", "count", "101", "SubagentsOutOfRange"),
            listOf("setWorkflowStepTimeoutSeconds", "seconds", "59", "StepTimeoutOutOfRange"),
            listOf("setSessionsActiveWindowSeconds", "seconds", "0", "ActiveWindowOutOfRange"),
            listOf("setSessionStoreMaxKeys", "count", "10001", "SessionStoreKeysOutOfRange"),
            listOf("setSessionValueMaxMb", "megabytes", "257", "SessionValueSizeOutOfRange"),
        )) assertEquals(code, ada.graphql("mutation { $setter($argument: $refused) { chatMaxRounds } }").path("error").asString(), setter)
    }

    @Test
    fun `a session counts as active for the window set`() {
        val ada = signedIn("ada")
        val ws = ada.graphql("mutation { createWorkspace(input: {name: \"Window\"}) { id } }").path("createWorkspace").path("id").asString()
        val provider = ada.graphql("mutation(\$w: ID!, \$e: String!) { createModelProvider(workspaceId: \$w, input: {name: \"Local\", type: LLAMA_CPP, endpoint: \$e, authMethod: NONE}) { id } }",
            mapOf("w" to ws, "e" to ModelStandIn.endpoint)).path("createModelProvider").path("id").asString()
        val model = ada.graphql("mutation(\$w: ID!, \$p: ID!) { createModel(workspaceId: \$w, input: {providerId: \$p, name: \"Tiny\", modelId: \"tiny-chat\", kind: CHAT}) { id } }",
            mapOf("w" to ws, "p" to provider)).path("createModel").path("id").asString()
        ada.graphql("mutation(\$m: ID!) { setModelEnabled(id: \$m, enabled: true) { enabled } }", mapOf("m" to model))
        val agent = ada.graphql("mutation(\$w: ID!) { createAgent(input: {workspaceId: \$w, name: \"Helper\", type: LLM, systemPrompt: \"Helps.\"}) { id } }", mapOf("w" to ws))
            .path("createAgent").path("id").asString()
        ada.graphql("mutation(\$id: ID!, \$in: UpdateAgentInput!) { updateAgent(id: \$id, input: \$in) { id } }", mapOf("id" to agent, "in" to mapOf("name" to "Helper", "modelId" to model)))
        val chat = ada.graphql("mutation(\$in: StartChatInput!) { startChat(input: \$in) { id llmSessionId } }",
            mapOf("in" to mapOf("workspaceId" to ws, "openedIn" to "SHELL", "agentId" to agent))).path("startChat")
        // Sending a message gives the session activity for the window to measure against.
        ada.post("/api/chats/${chat.path("id").asString()}/stream", mapOf("text" to "hello", "attachmentIds" to emptyList<Long>(), "voice" to false))
        fun active() = ada.graphql("query(\$id: ID!) { llmSession(id: \$id) { active } }", mapOf("id" to chat.path("llmSessionId").asString())).path("llmSession").path("active").asBoolean()

        // A one-second window with a 1.5 second wait puts the last activity outside it.
        ada.graphql("mutation { setSessionsActiveWindowSeconds(seconds: 1) { sessionsActiveWindowSeconds } }")
        Thread.sleep(1500)
        assertFalse(active())
        // Widening the window makes the same session active again, so activity is judged against
        // the current setting at query time.
        ada.graphql("mutation { setSessionsActiveWindowSeconds(seconds: 3600) { sessionsActiveWindowSeconds } }")
        assertTrue(active())
    }

    @Test
    fun `an administrator sets how long a task may be left queued, within a day`() {
        val ada = signedIn("ada")
        // Default is 5; 1441 is refused because a day has 24 × 60 = 1440 minutes.
        assertEquals(5, ada.graphql("{ installationSettings { taskSweepMinutes } }").path("installationSettings").path("taskSweepMinutes").asInt())
        assertEquals(15, ada.graphql("mutation { setTaskSweepMinutes(minutes: 15) { taskSweepMinutes } }").path("setTaskSweepMinutes").path("taskSweepMinutes").asInt())
        assertEquals("TaskSweepIntervalOutOfRange", ada.graphql("mutation { setTaskSweepMinutes(minutes: 1441) { taskSweepMinutes } }").path("error").asString())
        // Read from the bean directly, so the change reaches the service and not only the GraphQL
        // answer.
        assertEquals(15, settings.taskSweepMinutes())
    }

    @Test
    fun `a tunable set by an administrator is what a pairing code lasts`() {
        val ada = signedIn("ada")
        val key = "client.pairing.code.minutes"
        val set = ada.graphql("mutation { setTunable(key: \"$key\", value: 30) { value set } }").path("setTunable")
        assertEquals(30, set.path("value").asInt())
        assertTrue(ada.graphql("{ tunables { key value } }").path("tunables").values().any { it.path("key").asString() == key && it.path("value").asInt() == 30 })

        val expires = Instant.parse(ada.graphql("mutation { startClientPairing { expiresAt } }").path("startClientPairing").path("expiresAt").asString())
        // Measured after the request returns, so the remaining time is a little under 30 minutes;
        // anything above 29 passes.
        val lasts = Duration.between(Instant.now(), expires)
        assertTrue(lasts > Duration.ofMinutes(29) && lasts <= Duration.ofMinutes(30), "the code lasts $lasts")
        // A null value clears the override so the key goes back to its default for the shared
        // context.
        ada.graphql("mutation { setTunable(key: \"$key\", value: null) { value } }")
    }

    @Test
    fun `a diagram picture is fetched through the outbound client, and an address inside the network only once allowed`() {
        val asked = AtomicInteger()
        // Port 0 lets the system pick a free port, and the server is bound to loopback only.
        val site = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/dot.png") { exchange ->
                asked.incrementAndGet()
                exchange.responseHeaders.add("Content-Type", "image/png")
                exchange.sendResponseHeaders(200, PNG.size.toLong())
                exchange.responseBody.use { it.write(PNG) }
            }
            start()
        }
        try {
            val address = "http://127.0.0.1:${site.address.port}/dot.png"
            // With internal addresses not allowed, no picture is returned and the counter stays at
            // 0, so the refusal comes before any connection.
            assertNull(pictures.data(address))
            assertEquals(0, asked.get())

            signedIn("ada").graphql("mutation { setDiagramPicturesInternal(internal: true) { diagramPicturesInternal } }")
            assertTrue(pictures.data(address).orEmpty().startsWith("data:image/png;base64,"))
            assertEquals(1, asked.get())
        } finally {
            site.stop(0)
        }
    }

    companion object {
        /** The eight bytes a PNG starts with; the fetch does not look further. */
        private val PNG = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)

        @JvmStatic
        @DynamicPropertySource
        fun settings(registry: DynamicPropertyRegistry) {
            // Each test class gets its own data directory, so settings start at their defaults.
            val data = Files.createTempDirectory("orknux-settings")
            registry.add("ORKNUX_DATA") { data.toString() }
            StandInDirectory.register(registry)
        }
    }
}
