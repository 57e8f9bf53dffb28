package io.telrarel.orknux.server

import java.net.CookieManager
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

/** Calls the running server over HTTP as one client: its own cookies, or a bearer token. */
class Caller(private val port: Int, private val bearer: String? = null) {
    private val json = JsonMapper.builder().build()
    /**
     * Each Caller keeps its own cookies, so each one is a separate signed-in session.
     */
    private val http = HttpClient.newBuilder().cookieHandler(CookieManager()).build()

    class Answer(val status: Int, val body: String, val json: JsonNode)

    fun get(path: String) = send(request(path).GET())

    fun delete(path: String) = send(request(path).DELETE())

    fun post(path: String, body: Any) =
        send(request(path).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json.writeValueAsString(body))))

    /** Sends one file as the multipart [part]. */
    fun upload(path: String, part: String, filename: String, type: String, bytes: ByteArray): Answer {
        // The fixed boundary must not occur in [bytes], or the part would end early.
        val boundary = "caller-upload"
        val body = "--$boundary\r\nContent-Disposition: form-data; name=\"$part\"; filename=\"$filename\"\r\nContent-Type: $type\r\n\r\n".toByteArray() +
            bytes + "\r\n--$boundary--\r\n".toByteArray()
        return send(request(path).header("Content-Type", "multipart/form-data; boundary=$boundary").POST(HttpRequest.BodyPublishers.ofByteArray(body)))
    }

    /** Follows the server-sent events at [path] with this caller's session. */
    fun watch(path: String): Events {
        val lines = LinkedBlockingQueue<String>()
        // Returns at once; lines join the queue as the stream delivers them.
        http.sendAsync(request(path).build(), HttpResponse.BodyHandlers.ofLines()).thenAccept { it.body().forEach(lines::put) }
        return Events(lines)
    }

    /** The frames of one event stream as they come. */
    class Events(private val lines: LinkedBlockingQueue<String>) {
        /** Waits for the next frame of [event] and gives its data line. */
        fun next(event: String): String {
            while (true) {
                // Each line is awaited for at most 10 seconds before the test fails.
                val line = lines.poll(10, TimeUnit.SECONDS) ?: error("no $event frame came")
                // The data line is expected directly after the event line.
                if (line == "event: $event") return lines.poll(10, TimeUnit.SECONDS)!!
            }
        }
    }

    /** Signs in with a password; the answer is the session's. */
    fun signIn(username: String, password: String) = post("/api/session", mapOf("username" to username, "password" to password))

    /** The `data` of a GraphQL answer, or its first error's code (`extensions.code`, else classification) under `error`. */
    fun graphql(query: String, variables: Map<String, Any?> = emptyMap()): JsonNode {
        val answer = post("/graphql", mapOf("query" to query, "variables" to variables)).json
        val error = answer.path("errors").path(0)
        if (!error.isMissingNode) {
            // Falls back to the error's classification, then to an empty code.
            val code = error.path("extensions").path("code").asString(error.path("extensions").path("classification").asString(""))
            return json.createObjectNode().put("error", code)
        }
        return answer.path("data")
    }

    private fun request(path: String) = HttpRequest.newBuilder(URI("http://localhost:$port$path"))
        .also { builder -> bearer?.let { builder.header("Authorization", "Bearer $it") } }

    private fun send(request: HttpRequest.Builder): Answer {
        val reply = http.send(request.build(), HttpResponse.BodyHandlers.ofString())
        // A body that is not JSON (empty, or an error page) becomes an empty object, so path reads
        // on it give missing nodes.
        val parsed = runCatching { json.readTree(reply.body()) }.getOrNull() ?: json.createObjectNode()
        return Answer(reply.statusCode(), reply.body(), parsed)
    }
}
