package io.telrarel.orknux.server.llm

import io.telrarel.orknux.server.mcp.FileTools
import io.telrarel.orknux.server.mcp.OrknuxScope
import io.telrarel.orknux.server.model.ModelTestSupport
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.test.context.TestPropertySource
import tools.jackson.databind.json.JsonMapper

/** Temporary files through the keep, list and forget tools: kept, read back, forgotten, and swept once their time is up. */
@TestPropertySource(properties = ["orknux.temporary-files.sweep-seconds=1"])
class TemporaryFilesTest : SessionSpringTest() {

    @Autowired lateinit var tools: FileTools

    @Autowired lateinit var temporary: TemporaryFiles

    @Autowired lateinit var store: LlmSessionStore

    /**
     * Reads the JSON text the file tools answer with.
     */
    private val json = JsonMapper.builder().build()

    @Test
    fun `a file is kept, read, forgotten, and swept after its time`() {
        val workspace = ModelTestSupport.workspace(graphql)
        val session = recorder.open(workspace, "test", "files")
        val scope = OrknuxScope(workspace, mayWrite = true, session = session)

        // The size is 11, the bytes in "hello there".
        val kept = json.readTree(tools.run(scope, FileTools.KEEP, """{"filename": "notes.txt", "text": "hello there"}"""))
        val key = kept.path("contentKey").asString()
        assertEquals("text/plain", kept.path("contentType").asString())
        assertEquals(11, kept.path("size").asInt())
        // The content key carries the file id, and that file is live right after keeping.
        val file = requireNotNull(temporary.live(requireNotNull(TemporaryFiles.idOf(key))))
        assertEquals("hello there", temporary.content(file).bytes().toString(Charsets.UTF_8))
        assertEquals("text/plain", store.kindOf(session, key)?.contentType)
        val held = json.readTree(tools.run(scope, FileTools.KEPT, "{}")).path("files")
        // Only the kept key is held, and the whole listing is shown if that fails.
        assertEquals(listOf(key), (0 until held.size()).map { held.path(it).path("contentKey").asString() }, held.toString())

        assertEquals(key, json.readTree(tools.run(scope, FileTools.FORGET, """{"key": "$key"}""")).path("forgotten").asString())
        // Forgetting removes the file from the live files and from the session, and it empties its
        // content.
        assertNull(temporary.live(requireNotNull(file.id)))
        assertFalse(store.has(session, key))
        assertEquals(0, temporary.content(file).bytes().size)

        // Kept for one second, with the sweep running every second by the property on this class.
        val brief = json.readTree(tools.run(scope, FileTools.KEEP, """{"filename": "brief.json", "text": "{}", "seconds": 1}"""))
        val briefKey = brief.path("contentKey").asString()
        val briefFile = requireNotNull(temporary.live(requireNotNull(TemporaryFiles.idOf(briefKey))))
        assertEquals("{}", temporary.content(briefFile).bytes().toString(Charsets.UTF_8))
        // Nothing but the scheduled sweep runs from here on.
        val until = System.currentTimeMillis() + 10_000
        // Polls for up to ten seconds until the sweep has dropped the file from the session.
        while (store.has(session, briefKey) && System.currentTimeMillis() < until) Thread.sleep(200)
        assertFalse(store.has(session, briefKey))
        assertEquals(0, temporary.content(briefFile).bytes().size)
        assertTrue(temporary.held(session).isEmpty())
    }
}
