package io.telrarel.orknux.server.plugin

import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration

/**
 * The marketplace stand-in (stubs/marketplace), started once for the plugin tests on a free loopback
 * port over a folder of their own: the plugin `acme` (release 1.0.0, a card and an icon) and the
 * plugin `wiki`, whose published digest is not that of its file.
 */
object MarketplaceStandIn {

    /**
     * Written once, on first use. endpoint reads this folder, so starting the server also fills
     * it.
     */
    val folder: Path by lazy {
        Files.createTempDirectory("orknux-marketplace").also { dir ->
            Files.writeString(dir.resolve("acme-1.0.0.js"), PluginTest.ACME)
            // minimumServer=99.0 is why the recommendation test expects acme to be marked too old.
            Files.writeString(dir.resolve("acme.properties"), "name=Acme\nsummary=Greets people\ntags=greeting,demo\npopularity=42\nminimumServer=99.0\n")
            // Only acme has an icon, so wiki's icon route answers 404.
            Files.writeString(dir.resolve("acme.svg"), ICON)
            Files.writeString(dir.resolve("wiki-2.0.0.js"), PluginTest.ACME.replace("id: \"acme\"", "id: \"wiki\""))
            // wiki's published digest differs from its file's, so installing wiki is refused with
            // PluginDigestMismatch.
            Files.writeString(dir.resolve("wiki-2.0.0.js.sha256"), "0".repeat(64))
            Files.writeString(dir.resolve("wiki.properties"), "name=Team Wiki\nsummary=Pages\ntags=docs\npopularity=7\n")
        }
    }

    const val ICON = """<svg xmlns="http://www.w3.org/2000/svg" width="4" height="4"/>"""

    val endpoint: String by lazy {
        // Binds port 0 to get a free port, then closes the socket so the server can take that
        // port.
        val port = ServerSocket(0).use { it.localPort }
        // Resolved against the working directory, which must be the module folder for ../stubs to
        // be found.
        val source = Path.of("..", "stubs", "marketplace", "Marketplace.java").toAbsolutePath().normalize()
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        // Runs the Java source file directly with this JVM's launcher. Its output is discarded, so
        // a full pipe can never stall it.
        val process = ProcessBuilder(java, source.toString(), "--port", port.toString(), "--dir", folder.toString())
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        // Kills the server when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val endpoint = "http://127.0.0.1:$port"
        val client = HttpClient.newHttpClient()
        // Polls up to 120 times, 250 ms apart: about 30 seconds plus any request timeouts. A
        // process that has died fails at once instead of waiting the rounds out.
        repeat(120) {
            val up = runCatching {
                client.send(HttpRequest.newBuilder(URI("$endpoint/integrations/tags")).timeout(Duration.ofSeconds(2)).build(), HttpResponse.BodyHandlers.discarding()).statusCode() == 200
            }.getOrDefault(false)
            if (up) return@lazy endpoint
            check(process.isAlive) { "The marketplace stand-in did not start" }
            Thread.sleep(250)
        }
        error("The marketplace stand-in did not answer at $endpoint")
    }
}
