package io.telrarel.orknux.server.box

import io.telrarel.orknux.orkbox.model.CreateSessionRequest
import io.telrarel.orknux.orkbox.model.DirectoryListing
import io.telrarel.orknux.orkbox.model.EditRequest
import io.telrarel.orknux.orkbox.model.EditResult
import io.telrarel.orknux.orkbox.model.ExecuteRequest
import io.telrarel.orknux.orkbox.model.ExecutionDto
import io.telrarel.orknux.orkbox.model.FileEntry
import io.telrarel.orknux.orkbox.model.ForwardRequest
import io.telrarel.orknux.orkbox.model.Info
import io.telrarel.orknux.orkbox.model.MoveRequest
import io.telrarel.orknux.orkbox.model.Page
import io.telrarel.orknux.orkbox.model.PublishedPort
import io.telrarel.orknux.orkbox.model.SearchRequest
import io.telrarel.orknux.orkbox.model.SearchResult
import io.telrarel.orknux.orkbox.model.SessionDto
import io.telrarel.orknux.orkbox.model.SignalRequest
import io.telrarel.orknux.orkbox.model.UpdateSessionRequest
import io.telrarel.orknux.orkbox.model.WriteResult

import java.io.IOException
import java.net.ConnectException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.HttpTimeoutException
import java.time.Duration

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Drives an orkbox node: the agent that turns commands and files into a workspace.
 *
 * Everything here is a plain HTTP call of orkbox's HTTP API. An answer the box gave that is
 * not a 2xx, a box that cannot be reached and an address that is refused all surface as a
 * [BoxCallException], told apart by its code.
 */
class RemoteBoxClient(
    /** Where the node lives; must be an absolute http(s) URL. */
    address: String,
    /** The bearer capability, or null for a node that runs open. */
    private val token: String?,
    /** Shared so calls reuse connections rather than dialling per request. */
    private val client: HttpClient,
    /** Bounds every call, on top of whatever time the call said it would wait. */
    private val timeout: Duration,
    /** Checks each absolute URL before it is called. A non-null answer is the reason the call
     * is refused; the default admits every URL. */
    private val vet: (String) -> String? = { _ -> null },
) : BoxClient {
    /** Trailing slashes are optional on the configured address but would double up on paths. */
    private val base = address.trimEnd('/')

    private companion object {
        const val JSON_TYPE = "application/json"

        /** How much of a failed archive answer's body is read to explain the failure. */
        const val MOST_PROBLEM_BYTES = 64 * 1024

        /** How many sessions one listing page asks for. */
        const val PAGE_SIZE = 1000

        /** How many pages one listing walk may pull before it gives up. */
        const val MOST_PAGES = 20

        /** The longest detail quoted back out of a box's own answer body. */
        const val MOST_DETAIL = 1000

        /**
         * A field the box adds is ignored, a null field is left off the wire rather than
         * written as `null`, and fields at their defaults are still sent.
         */
        val JSON =
            Json {
                // ignoreUnknownKeys lets fields the box adds in newer answers be skipped instead
                // of failing the decode.
                ignoreUnknownKeys = true
                explicitNulls = false
                encodeDefaults = true
            }
    }

    fun health(): Pair<Boolean, String?> {
        try {
            // health() vets and calls the node directly and never raises: every failure becomes
            // false with a reason. A 2xx other than 200 still counts as not ready.
            vet("$base/readyz")?.let { return false to "$base cannot be called: $it" }
            val response =
                client.send(
                    HttpRequest.newBuilder(URI.create("$base/readyz"))
                        .timeout(timeout)
                        .GET()
                        .build(),
                    HttpResponse.BodyHandlers.ofString(),
                )
            // Anything but a 200 is reported with the body the box sent, or the status when
            // that body is empty.
            val body = response.body().trim().take(MOST_DETAIL)
            return if (response.statusCode() == 200) {
                true to null
            } else {
                false to body.ifEmpty { "HTTP ${response.statusCode()}" }
            }
        } catch (failed: IOException) {
            // Here an IOException is reported as its description instead of being thrown as a
            // BoxCallException.
            return false to describe(failed)
        } catch (failed: IllegalArgumentException) {
            // An IllegalArgumentException comes from URI.create when the address is not a valid
            // URI.
            return false to (failed.message ?: "not a usable address")
        }
    }

    override fun info(): Info = get("/v1/info")

    override fun sessions(status: String?): List<SessionDto> {
        // Orkbox pages its listing (`nextCursor`). Follow the cursor so a node holding more
        // sessions than one page is answered in full rather than as a silent prefix. The page
        // cap only stops a walk that would otherwise never end.
        val all = ArrayList<SessionDto>()
        var cursor: String? = null
        repeat(MOST_PAGES) {
            // A null status or a null cursor is dropped from the query, so the first page is asked
            // for without a cursor.
            val path = "/v1/sessions" + query("status" to status, "limit" to PAGE_SIZE.toString(), "cursor" to cursor)
            val page = get<Page<SessionDto>>(path)
            all += page.items
            // A page without nextCursor ends the walk and answers at once; after MOST_PAGES pages
            // (20 × 1000 = 20000 sessions) the walk stops and returns what it has, even when a
            // cursor remains.
            cursor = page.nextCursor ?: return all
        }
        return all
    }

    override fun create(request: CreateSessionRequest): SessionDto =
        send("POST", "/v1/sessions", encode(request))

    override fun session(id: String): SessionDto = get(sessionPath(id))

    override fun forward(
        id: String,
        port: Int,
    ): PublishedPort = send("POST", "${sessionPath(id)}/ports", encode(ForwardRequest(port)))

    override fun unforward(
        id: String,
        port: Int,
    ) {
        // Only the port_not_forwarded refusal is swallowed; every other refusal, including an
        // unreachable box, still propagates.
        try {
            exchange("DELETE", "${sessionPath(id)}/ports/$port")
        } catch (gone: BoxCallException) {
            // Closing a door that is already gone is the state the caller wanted, not a failure.
            if (gone.code != "port_not_forwarded") throw gone
        }
    }

    override fun update(
        id: String,
        request: UpdateSessionRequest,
    ): SessionDto = send("PATCH", sessionPath(id), encode(request))

    override fun stop(id: String): SessionDto = send("DELETE", sessionPath(id), null)

    override fun execute(
        id: String,
        request: ExecuteRequest,
    ): ExecutionDto {
        // A command that waits must be afforded the time it was willing to wait: this client
        // otherwise gives up long before the box would have answered.
        val waiting = if (request.wait) Duration.ofSeconds(request.waitSeconds ?: 300L) else Duration.ZERO
        // The overall timeout becomes the configured timeout plus the wait: a 30 second timeout
        // with waitSeconds 300 lets the call run for 330 seconds. A call that does not wait adds
        // nothing.
        return send("POST", "${sessionPath(id)}/executions", encode(request), waiting)
    }

    override fun execution(
        id: String,
        executionId: String,
        waitSeconds: Long?,
        maxOutputBytes: Int,
    ): ExecutionDto {
        val path =
            executionPath(id, executionId) +
                query(
                    "wait" to waitSeconds?.let { "true" },
                    "waitSeconds" to waitSeconds?.toString(),
                    "maxOutputBytes" to maxOutputBytes.toString(),
                )
        // The wait is also sent as wait=true plus waitSeconds; when waitSeconds is null neither is
        // sent and the call gets only the base timeout.
        val waiting = waitSeconds?.let { Duration.ofSeconds(it) } ?: Duration.ZERO
        return send("GET", path, null, waiting)
    }

    override fun output(
        id: String,
        executionId: String,
        stream: String,
        offset: Long,
        limit: Int,
    ): BoxOutput {
        // The offset comes from the header when present, else from where the request began plus
        // the bytes received. Subtracting the body size gives this chunk's start either way:
        // asking at offset 0 and getting 120 bytes with X-Next-Offset 500 yields 380, so the chunk
        // is placed where the box actually cut it rather than where it was asked for.
        val path =
            executionPath(id, executionId) + "/output" +
                query("stream" to stream, "offset" to offset.toString(), "limit" to limit.toString())
        val response = exchange("GET", path)
        val text = String(response.body(), Charsets.UTF_8)
        // The header is optional; when it is missing or not a number, the next offset is computed
        // from the bytes actually received.
        val next =
            response.headers().firstValue("X-Next-Offset").orElse(null)?.toLongOrNull()
                ?: (offset + response.body().size)
        // The offset where this chunk BEGAN, because orkbox reports only where the NEXT one
        // starts.
        val chunkOffset = next - response.body().size
        return BoxOutput(
            offset = chunkOffset,
            next = next,
            text = text,
            status = response.headers().firstValue("X-Execution-Status").orElse(null),
        )
    }

    override fun stdin(
        id: String,
        executionId: String,
        input: String,
        close: Boolean,
    ) {
        val path = executionPath(id, executionId) + "/stdin" + query("close" to close.toString())
        exchange("POST", path, input.toByteArray(Charsets.UTF_8), "application/octet-stream")
    }

    override fun signal(
        id: String,
        executionId: String,
        signal: String,
    ): ExecutionDto =
        send("POST", "${executionPath(id, executionId)}/signal", encode(SignalRequest(signal)))

    override fun files(
        id: String,
        path: String?,
        depth: Int?,
        glob: String?,
        includeHidden: Boolean,
        limit: Int,
    ): DirectoryListing {
        val target =
            sessionPath(id) + "/files" +
                query(
                    "path" to path,
                    "depth" to depth?.toString(),
                    "glob" to glob,
                    "includeHidden" to includeHidden.toString(),
                    "limit" to limit.toString(),
                )
        return get(target)
    }

    override fun read(
        id: String,
        path: String,
        startLine: Int?,
        endLine: Int?,
    ): BoxFile {
        val target =
            sessionPath(id) + "/files/content" +
                query("path" to path, "startLine" to startLine?.toString(), "endLine" to endLine?.toString())
        val response = exchange("GET", target)
        // Whether the file is text is read off the content type orkbox answers with, not
        // guessed from the name.
        val text = response.headers().firstValue("Content-Type").orElse("").startsWith("text/")
        val body = response.body()
        return BoxFile(
            bytes = body,
            text = text,
            // The true size rides out in a header because the bytes that follow may be only
            // some of the file's lines.
            size = response.headers().firstValue("X-File-Size").orElse(null)?.toLongOrNull() ?: body.size.toLong(),
            lineCount = response.headers().firstValue("X-Line-Count").orElse(null)?.toIntOrNull(),
            etag = response.headers().firstValue("ETag").orElse(null),
        )
    }

    override fun write(
        id: String,
        path: String,
        content: ByteArray,
        mode: String?,
    ): WriteResult {
        val target = sessionPath(id) + "/files/content" + query("path" to path, "mode" to mode)
        return decode(exchange("PUT", target, content, "application/octet-stream"))
    }

    override fun edit(
        id: String,
        request: EditRequest,
    ): EditResult = send("POST", "${sessionPath(id)}/files/edit", encode(request))

    override fun stat(
        id: String,
        path: String,
    ): FileEntry = get("${sessionPath(id)}/files/stat" + query("path" to path))

    override fun delete(
        id: String,
        path: String,
        recursive: Boolean,
    ) {
        val target =
            sessionPath(id) + "/files" + query("path" to path, "recursive" to recursive.toString())
        exchange("DELETE", target)
    }

    override fun move(
        id: String,
        request: MoveRequest,
    ) {
        // Encoded directly rather than through send, because no body is decoded from the answer.
        exchange("POST", "${sessionPath(id)}/files/move", JSON.encodeToString(request).toByteArray(Charsets.UTF_8), JSON_TYPE)
    }

    override fun search(
        id: String,
        request: SearchRequest,
    ): SearchResult = send("POST", "${sessionPath(id)}/files/search", encode(request))

    override fun logs(
        id: String,
        since: Long,
        limit: Int,
        types: Set<String>?,
    ): BoxLogPage {
        val path = sessionPath(id) + "/logs" + query("since" to since.toString(), "limit" to limit.toString(), "types" to types?.joinToString(","))
        val response = exchange("GET", path)
        // Log events are read field by field rather than decoded into a model. A missing seq
        // becomes 0, a missing at or type becomes the empty string, and data that is absent or not
        // an object becomes {}.
        val page = JSON.parseToJsonElement(String(response.body(), Charsets.UTF_8)).jsonObject
        val events =
            (page["items"]?.jsonArray ?: emptyList()).map { item ->
                val event = item.jsonObject
                BoxLogEvent(
                    event["seq"]?.jsonPrimitive?.longOrNull ?: 0L,
                    event["at"]?.jsonPrimitive?.contentOrNull ?: "",
                    event["type"]?.jsonPrimitive?.contentOrNull ?: "",
                    ((event["data"] as? JsonObject) ?: JsonObject(emptyMap())).toString(),
                )
            }
        // Without nextSeq the page hands back the since it was asked with, so a caller polling
        // again asks from the same place.
        return BoxLogPage(events, page["nextSeq"]?.jsonPrimitive?.longOrNull ?: since)
    }

    /**
     * The workspace, or [path] within it, as the gzipped archive orkbox exports. The body is
     * streamed rather than buffered, and no more than [most] bytes of it are read.
     */
    override fun exportArchive(
        id: String,
        path: String?,
        most: Long,
    ): ByteArray {
        val target = sessionPath(id) + "/archive" + query("path" to path)
        // The body handler streams, so a failed status must still read some of the body to explain
        // itself, and at most MOST_PROBLEM_BYTES of it are read. The stream is closed by use on
        // every path out.
        val response =
            sent("GET", target, null, JSON_TYPE, Duration.ZERO, HttpResponse.BodyHandlers.ofInputStream())
        response.body().use { body ->
            val status = response.statusCode()
            if (status !in 200..299) throw refusal(status, body.readNBytes(MOST_PROBLEM_BYTES))
            try {
                return BoxArchives.readAtMost(body, most)
            } catch (failed: IOException) {
                // A read that breaks mid-archive is reported as the box being unreachable, the
                // same code a failed connection gets.
                throw BoxCallException(null, "unreachable", describe(failed))
            }
        }
    }

    override fun importArchive(
        id: String,
        path: String?,
        archive: ByteArray,
    ) {
        exchange("PUT", sessionPath(id) + "/archive" + query("path" to path), archive, "application/gzip")
    }

    // ---- transport ---------------------------------------------------------

    /** One call, decoded. Anything but a 2xx answer is orkbox refusing, and its problem is raised. */
    private inline fun <reified T> get(path: String): T = send("GET", path, null)

    /** One call, decoded. */
    private inline fun <reified T> send(
        method: String,
        path: String,
        json: String?,
        waiting: Duration = Duration.ZERO,
    ): T = decode(exchange(method, path, json?.toByteArray(Charsets.UTF_8), JSON_TYPE, waiting))

    /**
     * orkbox's answer decoded; an answer that does not fit what orkbox sends is raised as
     * `invalid_response`.
     */
    private inline fun <reified T> decode(response: HttpResponse<ByteArray>): T =
        try {
            // kotlinx.serialization throws SerializationException, a subclass of
            // IllegalArgumentException, so malformed JSON and a mismatched shape are both caught
            // here.
            JSON.decodeFromString<T>(String(response.body(), Charsets.UTF_8))
        } catch (unreadable: IllegalArgumentException) {
            throw BoxCallException(
                response.statusCode(),
                "invalid_response",
                "The box answered with something that is not orkbox's: ${unreadable.message}",
            )
        }

    private inline fun <reified T> encode(value: T): String = JSON.encodeToString(value)

    /** One request with its body buffered; anything but a 2xx answer is raised as orkbox's refusal. */
    private fun exchange(
        method: String,
        path: String,
        body: ByteArray? = null,
        contentType: String = JSON_TYPE,
        waiting: Duration = Duration.ZERO,
    ): HttpResponse<ByteArray> {
        val response = sent(method, path, body, contentType, waiting, HttpResponse.BodyHandlers.ofByteArray())
        val status = response.statusCode()
        if (status in 200..299) return response
        throw refusal(status, response.body())
    }

    /**
     * One request, sent. Nothing here reads a body, so the success path can keep it as a stream
     * rather than buffering what it will immediately copy somewhere else; [exchange] is this with
     * the buffering handler.
     */
    private fun <T> sent(
        method: String,
        path: String,
        body: ByteArray?,
        contentType: String,
        waiting: Duration,
        handler: HttpResponse.BodyHandler<T>,
    ): HttpResponse<T> {
        // The vet check runs before any request is built, so a refused address never reaches the
        // network.
        vet("$base$path")?.let { throw BoxCallException(null, "address_refused", "$base cannot be called: $it") }
        val request =
            try {
                HttpRequest.newBuilder(URI.create("$base$path"))
                    .timeout(timeout.plus(waiting))
                    .header("Accept", JSON_TYPE)
                    .apply {
                        // A blank token is treated like no token, so no empty Bearer header is
                        // sent.
                        if (!token.isNullOrBlank()) header("Authorization", "Bearer $token")
                        if (body != null) header("Content-Type", contentType)
                    }
                    .method(
                        method,
                        if (body != null) HttpRequest.BodyPublishers.ofByteArray(body) else HttpRequest.BodyPublishers.noBody(),
                    )
                    .build()
            } catch (invalid: IllegalArgumentException) {
                // URI.create and the builder throw IllegalArgumentException for a malformed
                // address or method; that is reported as unreachable rather than escaping as an
                // unchecked exception.
                throw BoxCallException(null, "unreachable", "$base is not a usable address: ${invalid.message}")
            }
        try {
            return client.send(request, handler)
        } catch (failed: IOException) {
            throw BoxCallException(null, "unreachable", describe(failed))
        } catch (interrupted: InterruptedException) {
            // The interrupt flag is restored before the failure is raised, so code further up
            // still sees that the thread was interrupted.
            Thread.currentThread().interrupt()
            throw BoxCallException(null, "unreachable", "interrupted while waiting for the box");
        }
    }

    /**
     * orkbox's problem body names a `code` and says why in `detail` or `title`; without them the
     * status and the plain body stand in.
     */
    private fun refusal(
        status: Int,
        body: ByteArray,
    ): BoxCallException {
        val text = String(body, Charsets.UTF_8)
        // A body that is not a JSON object is not an error here; it only means the fallbacks below
        // are used.
        val problem = runCatching { JSON.parseToJsonElement(text).jsonObject }.getOrNull()
        // Without a code in the body, a 401 is named unauthorized and any other status becomes
        // http_<status>, for example http_503.
        val code = problem?.get("code")?.jsonPrimitive?.contentOrNull ?: if (status == 401) "unauthorized" else "http_$status"
        val said =
            problem?.get("detail")?.jsonPrimitive?.contentOrNull
                ?: problem?.get("title")?.jsonPrimitive?.contentOrNull
                ?: text.trim().take(MOST_DETAIL).ifEmpty { "HTTP $status" }
        return BoxCallException(status, code, said)
    }

    /** Says in plain words why the box could not be reached. */
    private fun describe(failed: IOException): String =
        when (failed) {
            is HttpTimeoutException -> "it did not answer within ${timeout.seconds} seconds"
            is ConnectException -> "nothing is listening at $base"
            else -> failed.message?.takeIf { it.isNotBlank() } ?: failed.javaClass.simpleName
        }

    // ---- paths and query ---------------------------------------------------

    private fun sessionPath(id: String): String = "/v1/sessions/${id.encodePath()}"

    private fun executionPath(
        id: String,
        executionId: String,
    ): String = "${sessionPath(id)}/executions/${executionId.encodePath()}"

    // URLEncoder encodes for forms, turning a space into +; in a path + would be read literally,
    // so it is rewritten as %20. Slashes in an id are encoded, so an id stays a single path
    // segment.
    private fun String.encodePath(): String = URLEncoder.encode(this, Charsets.UTF_8).replace("+", "%20")

    /** `?a=1&b=2`, with `null` values left out rather than sent as the word "null". */
    private fun query(vararg parts: Pair<String, String?>): String {
        val pairs = parts.mapNotNull { (name, value) -> value?.let { name to it } }
        // When every value is null the join yields a lone ?, and the empty string is returned
        // instead so no bare ? is appended.
        return pairs.joinToString("&", "?") { (name, value) -> "$name=${URLEncoder.encode(value, Charsets.UTF_8)}" }
            .takeIf { it != "?" } ?: ""
    }
}
