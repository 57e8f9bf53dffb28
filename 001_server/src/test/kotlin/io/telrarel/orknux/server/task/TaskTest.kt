package io.telrarel.orknux.server.task

import io.telrarel.orknux.server.Caller
import io.telrarel.orknux.server.StandInDirectory
import io.telrarel.orknux.server.attachment.AttachmentStore
import io.telrarel.orknux.server.model.ModelStandIn
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.server.LocalServerPort
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource
import tools.jackson.databind.JsonNode

/** Background tasks on the installation's own engine (Temporal switched off), and their pictures. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class TaskTest {

    @LocalServerPort var port = 0

    @Autowired lateinit var pictures: TaskPictureRepository

    @Autowired lateinit var store: AttachmentStore

    @Autowired lateinit var engine: TaskEngine

    @Test
    fun `a task runs its turns to the end on the installation's own engine, and its pictures are served to those who see it`() {
        // No Temporal settings are registered here, so the installation's own engine is the one in
        // use.
        assertTrue(engine is LocalTaskEngine)
        val ada = signedIn(port, "ada")
        val (workspace, agent) = agent(ada)
        assertEquals("TaskPromptMissing", ada.graphql("mutation(\$in: StartTaskInput!) { startTask(input: \$in) { id } }",
            mapOf("in" to mapOf("workspaceId" to workspace, "agentId" to agent, "prompt" to "  "))).path("error").asString())
        val task = finished(ada, workspace, agent, "count the words here")
        assertEquals(listOf("DONE", "1"), listOf(task.path("status").asString(), task.path("turns").asString()))
        assertTrue(task.path("result").asString().endsWith("here words the count"))
        // The search is matched against the prompt, and with the DONE status filter exactly this
        // task is found.
        assertEquals(1, ada.graphql("query(\$w: ID!) { tasks(workspaceId: \$w, status: DONE, search: \"count\") { totalElements } }", mapOf("w" to workspace))
            .path("tasks").path("totalElements").asInt())
        assertEquals("TOOL:session_usage", ada.graphql("query(\$s: ID!) { llmSessionEvents(sessionId: \$s, page: 0, size: 20, ascending: true) { content { kind actor } } }",
            mapOf("s" to finished(ada, workspace, agent, "call session_usage").path("sessionId").asString())).path("llmSessionEvents").path("content")
            .values().map { it.path("kind").asString() + ":" + it.path("actor").asString() }.first { it.startsWith("TOOL") })

        val id = task.path("id").asString().toLong()
        // The picture is stored directly rather than drawn by a task. Three bytes are used so that
        // the length served can be checked.
        val location = store.put(workspace.toLong(), "drawn.png", byteArrayOf(9, 8, 7))
        val picture = pictures.save(TaskPicture(taskId = id, workspaceId = workspace.toLong(), filename = "drawn.png", contentType = "image/png", sizeBytes = 3, location = location))
        val served = ada.get("/api/task-pictures/${picture.id}")
        assertEquals(200, served.status)
        assertEquals(3, served.body.length)
        assertEquals("/api/task-pictures/${picture.id}", ada.graphql("query(\$id: ID!) { task(id: \$id) { pictures { url } } }", mapOf("id" to id))
            .path("task").path("pictures").path(0).path("url").asString())
        // Another user gets 404 for the picture, the same answer as for an id that does not exist.
        assertEquals(404, signedIn(port, "brian").get("/api/task-pictures/${picture.id}").status)
        assertEquals(404, ada.get("/api/task-pictures/999999").status)

        // In deletePicture a task picture's id is its repository id prefixed with "TASK-".
        ada.graphql("mutation(\$w: ID!, \$p: String!) { deletePicture(workspaceId: \$w, id: \$p) }", mapOf("w" to workspace, "p" to "TASK-${picture.id}"))
        assertEquals(404, ada.get("/api/task-pictures/${picture.id}").status)
        // The deleted picture goes to the recycle bin, and single() requires it to be the only
        // entry there.
        val entry = ada.graphql("query(\$w: ID!) { recycleBin(workspaceId: \$w) { content { id kind } } }", mapOf("w" to workspace)).path("recycleBin").path("content").single()
        assertEquals("IMAGE", entry.path("kind").asString())
        ada.graphql("mutation(\$id: ID!) { restoreRecycleBinEntry(id: \$id) }", mapOf("id" to entry.path("id").asString()))
        // The URL is read again after the restore rather than reused.
        val url = ada.graphql("query(\$id: ID!) { task(id: \$id) { pictures { url } } }", mapOf("id" to id)).path("task").path("pictures").single().path("url").asString()
        assertEquals(3, ada.get(url).body.length)
    }

    @Test
    fun `a task's agent saves an artifact with the save_artifact its turn is lent`() {
        val ada = signedIn(port, "ada")
        val (workspace, agent) = agent(ada)
        val task = finished(ada, workspace, agent, "save_artifact {\"name\": \"notes.md\", \"description\": \"The notes\", \"content\": \"# Notes\"}")
        // The result carries the artifact's link, and what the link serves must be the saved
        // content.
        val link = Regex("/api/artifacts/\\d+").find(task.path("result").asString())?.value
        assertEquals("# Notes", link?.let { ada.get(it).body }, task.toString())
    }

    @Test
    fun `a task whose agent asks the person waits for the answer and goes on with it`() {
        val ada = signedIn(port, "ada")
        val (workspace, agent) = agent(ada)
        val id = ada.graphql("mutation(\$in: StartTaskInput!) { startTask(input: \$in) { id } }", mapOf("in" to mapOf("workspaceId" to workspace, "agentId" to agent,
            "prompt" to "ask_person {\"question\": \"Which colour?\", \"options\": [{\"label\": \"Red\"}, {\"label\": \"Blue\"}]}"))).path("startTask").path("id").asString()
        // Polls up to 100 times, 200 ms apart (about 20 s). The elvis branch sleeps and then
        // yields null, so polling goes on.
        val waiting = (1..100).firstNotNullOfOrNull {
            ada.graphql("query(\$id: ID!) { task(id: \$id) { status sessionId } }", mapOf("id" to id)).path("task").takeIf { it.path("status").asString() == "WAITING" }
                ?: null.also { Thread.sleep(200) }
        } ?: error("Task $id never waited")
        val asked = ada.graphql("query(\$s: ID!) { sessionRequests(sessionId: \$s) { id } }", mapOf("s" to waiting.path("sessionId").asString()))
            .path("sessionRequests").path(0).path("id").asString()
        // Waiting on the person longer than the working time is not counted as work.
        Thread.sleep(3000)
        // Option "2" is the second option listed, Blue, as the final assertion shows.
        ada.graphql("mutation(\$id: ID!) { answerRequest(id: \$id, option: \"2\") { id } }", mapOf("id" to asked))
        repeat(50) {
            val task = ada.graphql("query(\$id: ID!) { task(id: \$id) { status result } }", mapOf("id" to id)).path("task")
            if (task.path("status").asString() == "DONE") return assertTrue(task.path("result").asString().contains("\"Blue\""), task.toString())
            Thread.sleep(200)
        }
        error("Task $id did not go on with the answer")
    }

    companion object {
        fun signedIn(port: Int, username: String) = Caller(port).also { assertEquals(200, it.signIn(username, "$username-password").status) }

        /** A workspace with a model and an agent on it: their ids. */
        fun agent(ada: Caller): Pair<String, String> {
            // nanoTime keeps workspace names apart across tests that share one application
            // context.
            val ws = ada.graphql("mutation(\$n: String!) { createWorkspace(input: {name: \$n}) { id } }", mapOf("n" to "Tasks ${System.nanoTime()}"))
                .path("createWorkspace").path("id").asString()
            val provider = ada.graphql("mutation(\$w: ID!, \$e: String!) { createModelProvider(workspaceId: \$w, input: {name: \"Local\", type: LLAMA_CPP, endpoint: \$e, authMethod: NONE}) { id } }",
                mapOf("w" to ws, "e" to ModelStandIn.endpoint)).path("createModelProvider").path("id").asString()
            val model = ada.graphql("mutation(\$w: ID!, \$p: ID!) { createModel(workspaceId: \$w, input: {providerId: \$p, name: \"Tiny\", modelId: \"tiny-chat\", kind: CHAT}) { id } }",
                mapOf("w" to ws, "p" to provider)).path("createModel").path("id").asString()
            // The model is enabled explicitly before the agent is given it.
            ada.graphql("mutation(\$m: ID!) { setModelEnabled(id: \$m, enabled: true) { enabled } }", mapOf("m" to model))
            val agent = ada.graphql("mutation(\$w: ID!) { createAgent(input: {workspaceId: \$w, name: \"Worker\", type: LLM, systemPrompt: \"Works.\"}) { id } }",
                mapOf("w" to ws)).path("createAgent").path("id").asString()
            ada.graphql("mutation(\$id: ID!, \$in: UpdateAgentInput!) { updateAgent(id: \$id, input: \$in) { id } }",
                mapOf("id" to agent, "in" to mapOf("name" to "Worker", "modelId" to model)))
            return ws to agent
        }

        /** Starts a task with [prompt] and waits for it to end; the task as it ended. */
        fun finished(ada: Caller, workspace: String, agent: String, prompt: String): JsonNode {
            val id = ada.graphql("mutation(\$in: StartTaskInput!) { startTask(input: \$in) { id status } }",
                mapOf("in" to mapOf("workspaceId" to workspace, "agentId" to agent, "prompt" to prompt))).path("startTask").path("id").asString()
            // Polls up to 100 times, 200 ms apart. Any of the three end states returns, so callers
            // must check the status themselves.
            repeat(100) {
                val task = ada.graphql("query(\$id: ID!) { task(id: \$id) { id status turns result error sessionId } }", mapOf("id" to id)).path("task")
                if (task.path("status").asString() in setOf("DONE", "FAILED", "STOPPED")) return task
                Thread.sleep(200)
            }
            error("Task $id never ended")
        }

        @JvmStatic
        @DynamicPropertySource
        fun settings(registry: DynamicPropertyRegistry) {
            // Each test context gets its own data folder.
            val data = Files.createTempDirectory("orknux-tasks")
            registry.add("ORKNUX_DATA") { data.toString() }
            // PT3S is an ISO-8601 duration of three seconds. The waiting test sleeps 3000 ms to go
            // past it.
            registry.add("orknux.task.working-time") { "PT3S" }
            StandInDirectory.register(registry)
        }
    }
}
