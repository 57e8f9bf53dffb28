package io.telrarel.orknux.server.attachment

import com.sun.net.httpserver.HttpServer
import io.telrarel.orknux.server.Caller
import io.telrarel.orknux.server.StandInDirectory
import io.telrarel.orknux.server.diagram.DiagramWebPictures
import java.net.InetSocketAddress
import java.nio.file.Files
import java.time.Duration
import java.time.Instant
import java.util.concurrent.atomic.AtomicInteger
import org.junit.jupiter.api.Assertions.assertEquals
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

    @LocalServerPort var port = 0

    @Autowired lateinit var pictures: DiagramWebPictures
    @Autowired lateinit var settings: InstallationSettings

    private fun signedIn(username: String) =
        Caller(port).also { assertEquals(200, it.signIn(username, "$username-password").status) }

    @Test
    fun `an administrator reads and changes a setting, a value out of range is refused, others are refused`() {
        val ada = signedIn("ada")
        assertEquals(8, ada.graphql("{ installationSettings { chatMaxRounds } }").path("installationSettings").path("chatMaxRounds").asInt())
        assertEquals(12, ada.graphql("mutation { setChatMaxRounds(rounds: 12) { chatMaxRounds } }").path("setChatMaxRounds").path("chatMaxRounds").asInt())
        assertEquals("ChatRoundsOutOfRange", ada.graphql("mutation { setChatMaxRounds(rounds: 1) { chatMaxRounds } }").path("error").asString())
        assertEquals(12, ada.graphql("{ installationSettings { chatMaxRounds } }").path("installationSettings").path("chatMaxRounds").asInt())

        val brian = signedIn("brian")
        assertEquals("AdminRequired", brian.graphql("{ installationSettings { chatMaxRounds } }").path("error").asString())
        assertEquals("AdminRequired", brian.graphql("mutation { setChatMaxRounds(rounds: 20) { chatMaxRounds } }").path("error").asString())
    }

    @Test
    fun `the agent's waits and tool_find's lists are set within their ranges`() {
        val ada = signedIn("ada")
        for ((setter, argument, accepted, refused, code) in listOf(
            listOf("setAgentSleepSeconds", "seconds", "60", "0", "SleepSecondsOutOfRange"),
            listOf("setAgentSleepTimes", "times", "0", "101", "SleepTimesOutOfRange"),
            listOf("setToolsNamedInSearch", "count", "20", "501", "ToolsNamedOutOfRange"),
            listOf("setToolSummariesFullUpTo", "count", "50", "9", "SummariesFullOutOfRange"),
            listOf("setToolSummaryTrimPercent", "percent", "10", "51", "SummaryTrimOutOfRange"),
        )) {
            val field = setter.removePrefix("set").replaceFirstChar { it.lowercase() }
            ada.graphql("mutation { $setter($argument: $accepted) { $field } }")
            assertEquals(code, ada.graphql("mutation { $setter($argument: $refused) { $field } }").path("error").asString())
            assertEquals(accepted, ada.graphql("{ installationSettings { $field } }").path("installationSettings").path(field).asString())
        }
    }

    @Test
    fun `an administrator sets how long a task may be left queued, within a day`() {
        val ada = signedIn("ada")
        assertEquals(5, ada.graphql("{ installationSettings { taskSweepMinutes } }").path("installationSettings").path("taskSweepMinutes").asInt())
        assertEquals(15, ada.graphql("mutation { setTaskSweepMinutes(minutes: 15) { taskSweepMinutes } }").path("setTaskSweepMinutes").path("taskSweepMinutes").asInt())
        assertEquals("TaskSweepIntervalOutOfRange", ada.graphql("mutation { setTaskSweepMinutes(minutes: 1441) { taskSweepMinutes } }").path("error").asString())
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
        val lasts = Duration.between(Instant.now(), expires)
        assertTrue(lasts > Duration.ofMinutes(29) && lasts <= Duration.ofMinutes(30), "the code lasts $lasts")
        ada.graphql("mutation { setTunable(key: \"$key\", value: null) { value } }")
    }

    @Test
    fun `a diagram picture is fetched through the outbound client, and an address inside the network only once allowed`() {
        val asked = AtomicInteger()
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
            val data = Files.createTempDirectory("orknux-settings")
            registry.add("ORKNUX_DATA") { data.toString() }
            StandInDirectory.register(registry)
        }
    }
}
