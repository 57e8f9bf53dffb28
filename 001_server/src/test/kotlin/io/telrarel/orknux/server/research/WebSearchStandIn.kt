package io.telrarel.orknux.server.research

import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Path

/** The web-search stand-in (stubs/web-search) over its pages folder, started once on a free loopback port; it stops with the test JVM. */
object WebSearchStandIn {

    const val KEY = "search-key"

    val endpoint: String by lazy {
        val port = ServerSocket(0).use { it.localPort }
        val stubs = Path.of("..", "stubs", "web-search").toAbsolutePath().normalize()
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        val process = ProcessBuilder(java, stubs.resolve("WebSearch.java").toString(), "--port", "$port", "--pages", stubs.resolve("pages").toString(), "--key", KEY)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        repeat(240) {
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return@lazy "http://127.0.0.1:$port"
            check(process.isAlive) { "The web-search stand-in did not start" }
            Thread.sleep(250)
        }
        error("The web-search stand-in did not answer on $port")
    }
}
