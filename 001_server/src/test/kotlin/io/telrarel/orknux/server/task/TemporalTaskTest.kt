package io.telrarel.orknux.server.task

import io.telrarel.orknux.server.StandInDirectory
import io.temporal.testserver.TestServer
import java.net.ServerSocket
import java.nio.file.Files
import java.time.OffsetDateTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.server.LocalServerPort
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource

/** Background tasks as Temporal workflows, on Temporal's own test server bound to a local port. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class TemporalTaskTest {

    @LocalServerPort var port = 0

    @Autowired lateinit var engine: TaskEngine

    @Autowired lateinit var sweep: TaskSweep

    @Test
    fun `a task runs its turns to the end as a workflow on Temporal`() {
        // Setting orknux.temporal.enabled makes the Temporal engine the one in use.
        assertTrue(engine is TemporalTaskEngine)
        val ada = TaskTest.signedIn(port, "ada")
        val (workspace, agent) = TaskTest.agent(ada)
        val task = TaskTest.finished(ada, workspace, agent, "say it backwards")
        assertEquals("DONE", task.path("status").asString())
        assertTrue(task.path("result").asString().endsWith("backwards it say"))
        // While Temporal is in use, the sweep interval cannot be set.
        assertEquals("TaskSweepNotConfigurable", ada.graphql("mutation { setTaskSweepMinutes(minutes: 10) { taskSweepMinutes } }").path("error").asString())
    }

    @Test
    fun `a task started while Temporal is down is answered at once, queued, and taken up once it is back`() {
        val ada = TaskTest.signedIn(port, "ada")
        val (workspace, agent) = TaskTest.agent(ada)
        // Temporal is stopped before the start so that the start cannot reach it.
        temporal.close()
        val started = try {
            ada.graphql("mutation(\$in: StartTaskInput!) { startTask(input: \$in) { id status } }",
                mapOf("in" to mapOf("workspaceId" to workspace, "agentId" to agent, "prompt" to "count to three"))).path("startTask")
        } finally {
            // Restarted in finally on the same port, so the registered target stays valid even if
            // the start throws.
            temporal = TestServer.createPortBoundServer(temporalPort, false)
        }
        assertEquals("QUEUED", started.path("status").asString(), started.toString())
        // Sweeping as of one minute ahead takes up the queued task now instead of after a real
        // wait.
        sweep.sweep(OffsetDateTime.now().plusMinutes(1))
        // Polls up to 300 times, 200 ms apart, which gives about a minute.
        repeat(300) {
            val task = ada.graphql("query(\$id: ID!) { task(id: \$id) { status result } }", mapOf("id" to started.path("id").asString())).path("task")
            if (task.path("status").asString() == "DONE") return assertTrue(task.path("result").asString().endsWith("three to count"))
            Thread.sleep(200)
        }
        error("The queued task was never taken up")
    }

    companion object {
        /**
         * The port is picked once and used by both the first server and the restarted one.
         */
        private val temporalPort = ServerSocket(0).use { it.localPort }
        private var temporal = TestServer.createPortBoundServer(temporalPort, false)

        @JvmStatic
        @DynamicPropertySource
        fun settings(registry: DynamicPropertyRegistry) {
            // Reading the server makes sure it is running before the context that connects to it
            // starts.
            temporal
            val data = Files.createTempDirectory("orknux-temporal")
            registry.add("ORKNUX_DATA") { data.toString() }
            registry.add("orknux.temporal.enabled") { "true" }
            // The target is given as host:port, without a scheme.
            registry.add("orknux.temporal.target") { "127.0.0.1:$temporalPort" }
            StandInDirectory.register(registry)
        }
    }
}
