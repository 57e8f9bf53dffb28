package io.telrarel.orknux.server.llm

import io.telrarel.orknux.server.model.ModelTestSupport
import io.telrarel.orknux.server.model.ModelTestSupport.data
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired

/** A session's events read back in pages either way; its family and what it writes now, as the shell reads them. */
class LlmSessionAPITest : SessionSpringTest() {

    @Autowired lateinit var sessions: LlmSessionRepository

    @Test
    fun `events in pages either way, the family and what is being written`() {
        val workspace = ModelTestSupport.workspace(graphql)
        val session = recorder.open(workspace, "test", "main")
        recorder.userSaid(session, "ada", "hello")
        recorder.agentSaid(session, "helper", "hi")
        recorder.toolReturned(recorder.toolCalled(session, "search", "{}"), "found")
        // Three events come from the four calls above, because the tool's return joins its call.
        // With size 2, page 0 holds two events and page 1 holds the last one.
        val lines = "query(\$s: ID!, \$p: Int, \$a: Boolean) { llmSessionEvents(sessionId: \$s, page: \$p, size: 2, ascending: \$a) { content { kind actor content result } hasNext } }"

        val oldest = data(graphql, lines, mapOf("s" to session, "p" to 0, "a" to true))["llmSessionEvents"] as Map<*, *>
        assertEquals(listOf("USER", "AGENT"), (oldest["content"] as List<*>).map { (it as Map<*, *>)["kind"] })
        assertEquals(true, oldest["hasNext"])
        val newest = data(graphql, lines, mapOf("s" to session, "p" to 0, "a" to false))["llmSessionEvents"] as Map<*, *>
        // Newest first, the tool event comes first, with its return as result.
        assertEquals(mapOf("kind" to "TOOL", "actor" to "search", "content" to "{}", "result" to "found"), (newest["content"] as List<*>).first())
        val last = data(graphql, lines, mapOf("s" to session, "p" to 1, "a" to true))["llmSessionEvents"] as Map<*, *>
        assertEquals(false, last["hasNext"])

        val child = recorder.open(workspace, "test", "sub")
        // The parent is set straight on the stored row, so the family has a root and one child.
        sessions.save(sessions.findById(child).get().apply { parentSessionId = session; title = "digging" })
        val family = data(graphql, "query(\$id: ID!) { llmSessionFamily(id: \$id) { id title main depth } }", mapOf("id" to child))["llmSessionFamily"]
        // The family is listed from the root down with depth. A session with no title set reads as
        // "kind:name", so open(workspace, "test", "main") shows as "test:main".
        assertEquals(listOf(mapOf("id" to "$session", "title" to "test:main", "main" to true, "depth" to 0),
            mapOf("id" to "$child", "title" to "digging", "main" to false, "depth" to 1)), family)

        val writing = "query(\$id: ID!) { llmSessionWriting(id: \$id) { tool chars promptTotal promptProcessed } }"
        // Only the first and third numbers come back, as promptTotal 100 and promptProcessed 60.
        recorder.reading(child, "helper", 100, 20, 60)
        recorder.writing(child, "helper", "search", 42)
        // The prompt counts come back as floats and chars as an integer.
        assertEquals(mapOf("tool" to "search", "chars" to 42, "promptTotal" to 100.0, "promptProcessed" to 60.0),
            data(graphql, writing, mapOf("id" to child))["llmSessionWriting"])
        val working = data(graphql, "query(\$id: ID!) { llmSession(id: \$id) { working } }", mapOf("id" to child))["llmSession"]
        assertEquals(mapOf("working" to true), working)
        // Once the session is quiet, nothing is being written, and the query answers null.
        recorder.quiet(child)
        assertNull(data(graphql, writing, mapOf("id" to child))["llmSessionWriting"])
    }
}
