package io.telrarel.orknux.server.model

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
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

    /** The context it takes, in tokens: room for a chat's whole toolbelt, whose descriptions run to several thousand. */
    private const val CONTEXT = 65_536

    /**
     * Lazy, so the process starts on first use, once per JVM. Later reads get the same endpoint.
     */
    val endpoint: String by lazy { start() }

    /** A second stand-in that holds each streamed piece of an answer for [SLOW_PIECE_MILLIS]. */
    val slowEndpoint: String by lazy { start("--delay-ms", SLOW_PIECE_MILLIS.toString()) }

    const val SLOW_PIECE_MILLIS = 150

    /** A third stand-in with room for long prompts, such as an editor chat's whole tool schemas. */
    val wideEndpoint: String by lazy { start("--context", "65536") }

    /** A provider in front of the stand-in that passes each request on, and hands it to [heard] (method, path, body) before answering. */
    fun relay(heard: (String, String, ByteArray) -> Unit): String {
        val client = HttpClient.newHttpClient()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readAllBytes()
            // The request is passed on before heard runs. heard is given the path without the
            // query.
            val passed = client.send(HttpRequest.newBuilder(URI(endpoint + exchange.requestURI)).header("Content-Type", "application/json")
                .method(exchange.requestMethod, HttpRequest.BodyPublishers.ofByteArray(body)).build(), HttpResponse.BodyHandlers.ofByteArray())
            heard(exchange.requestMethod, exchange.requestURI.path, body)
            passed.headers().firstValue("Content-Type").ifPresent { exchange.responseHeaders.add("Content-Type", it) }
            // With HttpServer, -1 means no body and 0 would mean a chunked body, so an empty
            // answer sends -1.
            exchange.sendResponseHeaders(passed.statusCode(), passed.body().size.toLong().takeIf { it > 0 } ?: -1)
            exchange.responseBody.use { it.write(passed.body()) }
        }
        server.start()
        return "http://127.0.0.1:${server.address.port}"
    }

    private fun start(vararg options: String): String {
        // Binding port 0 picks a free port, which is freed again for the child process to take.
        val port = ServerSocket(0).use { it.localPort }
        // The path is relative to the working directory and needs the stubs folder one level up.
        val source = Path.of("..", "stubs", "model-provider", "ModelProvider.java").toAbsolutePath().normalize()
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        // java runs the single source file directly. Extra options come last.
        val process = ProcessBuilder(java, source.toString(), "--port", port.toString(), "--models", MODELS.joinToString(","), "--context", CONTEXT.toString(), *options)
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start()
        // The child stops when the test JVM does.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val endpoint = "http://127.0.0.1:$port"
        val client = HttpClient.newHttpClient()
        // Up to 120 tries, 250 ms apart, each with its own 2-second timeout.
        repeat(120) {
            val up = runCatching {
                client.send(HttpRequest.newBuilder(URI("$endpoint/v1/models")).timeout(Duration.ofSeconds(2)).build(),
                    HttpResponse.BodyHandlers.discarding()).statusCode() == 200
            }.getOrDefault(false)
            if (up) return endpoint
            // If the process has died, this fails at once instead of waiting out the tries.
            check(process.isAlive) { "The model provider stand-in did not start" }
            Thread.sleep(250)
        }
        error("The model provider stand-in did not answer at $endpoint")
    }
}
