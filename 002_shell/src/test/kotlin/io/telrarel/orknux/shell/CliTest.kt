package io.telrarel.orknux.shell

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.jline.terminal.Terminal
import org.jline.terminal.impl.DumbTerminal

class CliTest {
    @TempDir lateinit var dir: Path

    private val config get() = dir.resolve("orknux-shell.json")

    /** Runs the command line with [stdin] as its input; the exit code, what it printed and what it complained. */
    private fun run(vararg args: String, stdin: String = ""): Triple<Int, String, String> {
        val (out, err) = ByteArrayOutputStream() to ByteArrayOutputStream()
        val saved = Triple(System.out, System.err, System.`in`)
        System.setOut(PrintStream(out, true)); System.setErr(PrintStream(err, true)); System.setIn(ByteArrayInputStream(stdin.toByteArray()))
        try {
            return Triple(Cli.run(arrayOf(*args, "--config", config.toString())), out.toString(), err.toString())
        } finally {
            System.setOut(saved.first); System.setErr(saved.second); System.setIn(saved.third)
        }
    }

    @Test
    fun `help and version print, and a bad option or a flag without its value is a usage error`() {
        assertTrue(run("help").let { it.first == 0 && "orknux login" in it.second })
        assertEquals(0 to "Orknux Shell ${Version.VERSION}\n", run("version").let { it.first to it.second })
        assertEquals(2, run("--bogus").first)
        assertEquals(2, Cli.run(arrayOf("--workspace")))
    }

    @Test
    fun `logout says so without a session, and forgets the saved one though the server has no way out`() {
        assertEquals("Not signed in.\n", run("logout").second)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(404, -1); it.close() }
            start()
        }
        try {
            Files.writeString(config, """{"server":"http://127.0.0.1:${server.address.port}","cookies":{"SESSION":"s"},"user":"ann"}""")
            assertEquals("Signed out.\n", run("logout").second)
            assertTrue(!ConfigStore(config).load().signedIn)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `login to a server that is not there ends in a plain message`() {
        val port = java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
        val (code, _, err) = run("login", "http://127.0.0.1:$port", "--username", "ann", "--password-stdin", stdin = "pw\n")
        assertEquals(1, code)
        assertEquals("Could not reach http://127.0.0.1:$port: ConnectException", err.trim())
    }

    @Test
    fun `answer before any session exists says nothing is waiting`() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/graphql") { exchange ->
                val query = exchange.requestBody.readAllBytes().decodeToString()
                val body = when {
                    "workspaces(" in query -> """{"data":{"workspaces":{"content":[{"id":"1","name":"Home"}]}}}"""
                    "workspaceAgents" in query -> """{"data":{"workspaceAgents":{"content":[{"id":"1","name":"Helper","enabled":true}]}}}"""
                    else -> """{"data":{}}"""
                }.toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            createContext("/") { it.sendResponseHeaders(404, -1); it.close() }
            start()
        }
        try {
            val address = "http://127.0.0.1:${server.address.port}"
            Files.writeString(config, """{"server":"$address","workspaceId":"1","agentId":"1","updates":false}""")
            val out = ByteArrayOutputStream()
            val terminal = DumbTerminal("test", Terminal.TYPE_DUMB, ByteArrayInputStream("/answer\n".toByteArray()), out, StandardCharsets.UTF_8)
            val store = ConfigStore(config)
            Interactive(terminal, store, store.load(), Api(OrknuxClient(address))).run()
            assertTrue("Nothing is waiting for an answer." in out.toString(), out.toString())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `print mode without a session asks to sign in`() {
        assertEquals(Triple(1, "", "Not signed in. Run: orknux login\n"), run("-p", "hello"))
    }
}
