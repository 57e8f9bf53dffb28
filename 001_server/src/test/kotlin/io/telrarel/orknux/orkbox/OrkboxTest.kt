package io.telrarel.orknux.orkbox

import io.telrarel.orknux.orkbox.model.CreateSessionRequest
import io.telrarel.orknux.orkbox.model.Edit
import io.telrarel.orknux.orkbox.model.EditRequest
import io.telrarel.orknux.orkbox.model.ExecuteRequest
import io.telrarel.orknux.orkbox.model.MoveRequest
import io.telrarel.orknux.orkbox.model.SearchRequest
import kotlinx.coroutines.runBlocking
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/** The box engine's rules: sessions' limits and lifetimes, commands' ends and output, and the files of a workspace. */
class OrkboxTest {

    /**
     * At most two sessions and one forwarded port, so the third session and the second port below
     * are refused.
     */
    private val config = Config(LocalConfig(Files.createTempDirectory("orkbox"), "test"), setOf("local", "docker"), "local",
        defaultTtl = 60, maxTtl = 120, idle = 0, maxSessions = 2, maxPorts = 1)
    private val box = Orkbox(config, Orkbox.defaultRuntimes(config)).start()

    @AfterTest fun close() = box.close()

    private fun open(request: CreateSessionRequest = CreateSessionRequest()) = runBlocking { box.sessions.create(request) }

    private fun refused(block: () -> Unit) = assertFailsWith<ApiException> { block() }.code

    @Test
    fun `sessions are held to the box's number, runtimes and ports, and stop when idle or their time is up`() {
        // docker is named among the box's runtimes yet refused as unavailable; vm is not named at
        // all, so it is unknown.
        assertEquals("runtime_unavailable", refused { open(CreateSessionRequest(runtime = "docker")) })
        assertEquals("runtime_unknown", refused { open(CreateSessionRequest(runtime = "vm")) })
        val idle = open(CreateSessionRequest(idleTimeoutSeconds = 1))
        val short = open(CreateSessionRequest(ttlSeconds = 1))
        assertEquals("too_many_sessions", refused { open() })
        box.sessions.forward(idle, 8080)
        assertEquals("too_many_ports", refused { box.sessions.forward(idle, 8081) })
        assertEquals("port_not_forwarded", refused { box.sessions.unforward(idle, 8081) })
        // Sleeps well past both one-second limits, so both sessions have stopped by the check.
        Thread.sleep(4500)
        // The stop events tell the two endings apart: idle for one, expired for the other.
        assertEquals(listOf("stopped", "stopped"), listOf(idle.status, short.status))
        assertTrue(idle.events.after(0, 100) { true }.any { it.type == "session.stopped" && it.data.toString().contains("idle") })
        assertTrue(short.events.after(0, 100) { true }.any { it.data.toString().contains("expired") })
        // A stopped session takes no new command.
        assertEquals("session_not_ready", refused { box.sessions.execute(idle, ExecuteRequest(command = "true")) })
    }

    @Test
    fun `a command ends by itself, by its timeout or by a signal, and its output is paged and cut to what is asked`() {
        val session = open()
        val done = box.sessions.execute(session, ExecuteRequest(command = "printf 0123456789"))
        box.sessions.await(session, done, 10)
        assertEquals(listOf("exited", "0123456789"), listOf(done.status, done.toDto().stdout))
        // Reads 3 bytes from offset 4 of "0123456789": "456", and the next read starts at 4 + 3 =
        // 7.
        val chunk = done.stdout.read(4, 3)
        assertEquals(listOf(4L, 7L, "456"), listOf(chunk.offset, chunk.next, String(chunk.bytes)))
        // Asking for only 4 of the 10 bytes marks the output cut.
        assertEquals(true, done.toDto(4).truncated)

        // A one-second timeout ends "sleep 30" as timed_out, not exited.
        val slow = box.sessions.execute(session, ExecuteRequest(command = "sleep 30", timeoutSeconds = 1))
        box.sessions.await(session, slow, 10)
        assertEquals("timed_out", slow.status)

        val read = box.sessions.execute(session, ExecuteRequest(command = "cat", interactive = true))
        // close = true ends stdin, so cat sees the end of its input and exits.
        box.sessions.writeStdin(session, read, "typed".toByteArray(), close = true)
        box.sessions.await(session, read, 10)
        assertEquals("typed", read.toDto().stdout)
        // A command string and an argv list together are refused.
        assertEquals("invalid_command", refused { box.sessions.execute(session, ExecuteRequest(command = "x", argv = listOf("y"))) })
        assertEquals("execution_not_found", refused { session.execution("none") })

        // Keeps only the last 4 bytes: after "abcdef", "ab" is gone, so a read from 0 starts at
        // offset 2, and next is 6, counting every byte ever written.
        val small = OutputBuffer(4)
        small.write("abcdef".toByteArray())
        val kept = small.read(0, 10)
        assertEquals(listOf(2L, 6L, "cdef"), listOf(kept.offset, kept.next, String(kept.bytes)))
    }

    @Test
    fun `files stay in the workspace, edits are exact, and an archive goes out and in again`() {
        val session = open()
        val files = box.files
        // A path that climbs out with ".." is refused before anything is written.
        assertEquals("path_outside_workspace", refused { files.write(session, "../out.txt", "x".toByteArray(), null, null) })
        files.write(session, "a/b.txt", "one\ntwo\ntwo\n".toByteArray(), "600", null)
        assertEquals("600", files.stat(session, "a/b.txt").mode)
        // "two" occurs twice, so without replaceAll the edit must match exactly once.
        assertEquals("edit_ambiguous", refused { files.edit(session, EditRequest("a/b.txt", listOf(Edit(oldText = "two", newText = "2")))) })
        assertEquals("edit_not_found", refused { files.edit(session, EditRequest("a/b.txt", listOf(Edit(oldText = "three", newText = "3")))) })
        assertEquals(2, files.edit(session, EditRequest("a/b.txt", listOf(Edit(oldText = "two", newText = "2", replaceAll = true)))).replacements)
        // Lines count from 1 and the range is inclusive; the replaced line keeps its newline.
        files.edit(session, EditRequest("a/b.txt", listOf(Edit(startLine = 1, endLine = 1, newText = "ONE"))))
        assertEquals("ONE\n2\n2\n", String(files.read(session, "a/b.txt", null, null).bytes))
        assertEquals("2\n", String(files.read(session, "a/b.txt", 2, 2).bytes))
        val found = files.search(session, SearchRequest("one", caseSensitive = false, contextLines = 1)).matches.single()
        assertEquals(listOf("a/b.txt", "1", "[2]"), listOf(found.path, found.line.toString(), found.after.toString()))

        files.write(session, "c.txt", "c".toByteArray(), null, null)
        // A move never overwrites an existing file.
        assertEquals("file_exists", refused { files.move(session, MoveRequest("c.txt", "a/b.txt")) })
        // Without recursive, a folder with files in it is not deleted.
        assertEquals("directory_not_empty", refused { files.delete(session, "a", recursive = false) })

        // An archive of "a" unpacked under "copy" puts b.txt at copy/b.txt.
        val archive = ByteArrayOutputStream().also { files.exportArchive(session, "a", it) }.toByteArray()
        files.importArchive(session, "copy", ByteArrayInputStream(archive))
        assertEquals("ONE\n2\n2\n", String(files.read(session, "copy/b.txt", null, null).bytes))
        // A link to a folder outside goes with its folder, and with the workspace, but what it leads to stays.
        val outside = Files.createTempDirectory("orkbox-outside")
        val kept = Files.writeString(outside.resolve("kept.txt"), "kept")
        val workspace = Path.of(session.toDto().workdir!!)
        Files.createSymbolicLink(workspace.resolve("a/out"), outside)
        files.delete(session, "a", recursive = true)
        assertEquals("file_not_found", refused { files.stat(session, "a") })
        assertTrue(Files.exists(kept))
        // This link sits at the workspace's root; after the session stops, the file it leads to
        // must still be there.
        Files.createSymbolicLink(workspace.resolve("out"), outside)
        runBlocking { box.sessions.stop(session, "done") }
        assertTrue(Files.exists(kept))
    }
}
