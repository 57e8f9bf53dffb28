package io.telrarel.orknux.server.model

import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Path
import java.time.Duration

/**
 * The model provider stand-in (stubs/model-provider), started once for the tests that call models,
 * on a free loopback port, offering [MODELS]; it stops with the test JVM.
 */
object ModelStandIn {

    val MODELS = listOf("tiny-chat", "other-chat")

    val endpoint: String by lazy { start() }

    /** A second stand-in that holds each streamed piece of an answer for [SLOW_PIECE_MILLIS]. */
    val slowEndpoint: String by lazy { start("--delay-ms", SLOW_PIECE_MILLIS.toString()) }

    const val SLOW_PIECE_MILLIS = 150

    private fun start(vararg options: String): String {
        val port = ServerSocket(0).use { it.localPort }
        val source = Path.of("..", "stubs", "model-provider", "ModelProvider.java").toAbsolutePath().normalize()
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        val process = ProcessBuilder(java, source.toString(), "--port", port.toString(), "--models", MODELS.joinToString(","), *options)
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val endpoint = "http://127.0.0.1:$port"
        val client = HttpClient.newHttpClient()
        repeat(120) {
            val up = runCatching {
                client.send(HttpRequest.newBuilder(URI("$endpoint/v1/models")).timeout(Duration.ofSeconds(2)).build(),
                    HttpResponse.BodyHandlers.discarding()).statusCode() == 200
            }.getOrDefault(false)
            if (up) return endpoint
            check(process.isAlive) { "The model provider stand-in did not start" }
            Thread.sleep(250)
        }
        error("The model provider stand-in did not answer at $endpoint")
    }
}
