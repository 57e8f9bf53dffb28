package io.telrarel.orknux.server.integration

import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.time.Instant

/**
 * The stand-ins the integration tests reach, each started once on a free loopback port and
 * stopped with the test JVM: Slack's Web API (stubs/slack) with a few members, and the MCP server
 * (stubs/mcp-server) run on the tests' own classpath, which holds the SDK and Tomcat it needs.
 */
object IntegrationStandIns {

    const val SLACK_TOKEN = "xoxb-test"
    const val MCP_TOKEN = "mcp-test"

    val slackApi: String by lazy {
        val members = Files.createTempFile("members", ".tsv")
        // The columns are tab-separated. The last one is empty for U02GRACE, which is why
        // SlackDirectoryTest expects the real name for that member.
        Files.writeString(members, "U01ADA\tada\tAda Lovelace\tAda\nU02GRACE\tgrace\tGrace Hopper\t\n")
        "http://127.0.0.1:${start("slack/SlackApi.java", "--members", members.toString(), "--token", SLACK_TOKEN)}/api"
    }

    val mcpServer: String by lazy {
        "http://127.0.0.1:${start("mcp-server/McpServerStandIn.java", "--token", MCP_TOKEN, classpath = true)}/mcp"
    }

    /** A loopback port nothing listens on. */
    fun closedPort(): Int = ServerSocket(0).use { it.localPort }

    private fun start(source: String, vararg options: String, classpath: Boolean = false): Int {
        val port = closedPort()
        // The path resolves from the working directory, so tests expect to run with stubs one
        // level up.
        val file = Path.of("..", "stubs", source).toAbsolutePath().normalize().toString()
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        // The stub runs as a single Java source file. With classpath true, it also gets the test
        // JVM's class path to compile and run against.
        val command = listOf(java) + (if (classpath) listOf("-cp", System.getProperty("java.class.path")) else emptyList()) +
            listOf(file, "--port", port.toString()) + options
        // Output is discarded, so an unread pipe cannot stall the process.
        val process = ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val until = Instant.now() + Duration.ofSeconds(60)
        // Polls every 200 ms for up to 60 s until a connection to the port succeeds.
        while (Instant.now() < until) {
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return port
            // Fails at once if the process exits instead of waiting out the full minute.
            check(process.isAlive) { "The stand-in $source did not start" }
            Thread.sleep(200)
        }
        error("The stand-in $source did not listen on $port")
    }
}
