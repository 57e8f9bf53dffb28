package io.telrarel.orknux.shell

import com.fasterxml.jackson.databind.JsonNode
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.time.Duration
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * One random id for this run of Orknux Shell. Not persisted: every start gets a new one.
 */
val INSTANCE: String = UUID.randomUUID().toString()

/**
 * One client for both credentialing trusts. The bearer rides the Authorization header; the
 * session cookies are presented and collected by hand.
 */
class OrknuxClient(
    server: String,
    private val token: String? = null,
    cookies: Map<String, String> = emptyMap(),
    private val onCookies: (Map<String, String>) -> Unit = {},
) {
    /** The server as given, normalised: no trailing slash, an explicit scheme. */
    val server: String = normaliseServer(server)

    // Computed once from the normalised server. Every write (POST, DELETE) sends it as Origin.
    val origin: String = originOf(this.server)
    private val jar = ConcurrentHashMap<String, String>(cookies)
    // Redirects are never followed, so a 3xx comes back as a reply. The bearer and cookies are
    // therefore never resent to another location.
    private val http: HttpClient = HttpClient.newBuilder()
        .version(HttpClient.Version.HTTP_1_1)
        .connectTimeout(Duration.ofSeconds(15))
        .followRedirects(HttpClient.Redirect.NEVER)
        .build()

    /** Who the jar now says we are, after the server last spoke. */
    val cookies: Map<String, String> get() = jar.toMap()

    /** A URI on this server. */
    fun uri(path: String): URI = URI.create(server + path)

    private fun builder(path: String, timeout: Duration?): HttpRequest.Builder {
        val b = HttpRequest.newBuilder(uri(path))
            .header("Accept", "application/json, text/event-stream")
            .header("User-Agent", "OrknuxShell/${Version.VERSION}")
            .header("X-Orknux-Shell", INSTANCE)
        if (timeout != null) b.timeout(timeout)
        if (token != null) b.header("Authorization", "Bearer $token")
        if (jar.isNotEmpty()) {
            // Cookies are sent as name=value pairs joined by "; " in one header. Their order
            // follows the map's iteration and is not stable.
            b.header("Cookie", jar.entries.joinToString("; ") { (k, v) -> "$k=$v" })
        }
        return b
    }

    /** GET a JSON endpoint. Never throws on an HTTP error — the caller reads the status. */
    fun get(path: String, timeout: Duration = Duration.ofSeconds(30)): Reply =
        send(builder(path, timeout).GET().build())

    /** POST a JSON body to a JSON endpoint. */
    fun post(path: String, body: JsonNode?, timeout: Duration = Duration.ofSeconds(60)): Reply {
        val b = builder(path, timeout)
            .header("Origin", origin)
            .header("Content-Type", "application/json")
        // A null body is sent as an empty string, not as the JSON literal null.
        val text = body?.let { Json.write(it) } ?: ""
        return send(b.POST(HttpRequest.BodyPublishers.ofString(text)).build())
    }

    /** POST a file as multipart/form-data. */
    fun upload(path: String, field: String, file: Path, timeout: Duration = Duration.ofMinutes(10)): Reply {
        // The boundary comes from a random UUID with its dashes removed, so it contains only hex
        // characters and is unlikely to occur inside the file bytes.
        val boundary = "orknux-shell-${UUID.randomUUID().toString().replace("-", "")}"
        val filename = file.fileName.toString()
            // A filename is a quoted value, not a path; keep any quote or newline from escaping it.
            .replace("\"", "%22")
            .replace("\r", "").replace("\n", "")
        val head = "--$boundary\r\n" +
            "Content-Disposition: form-data; name=\"$field\"; filename=\"$filename\"\r\n" +
            "Content-Type: ${contentTypeOf(file.fileName.toString())}\r\n\r\n"
        val tail = "\r\n--$boundary--\r\n"
        val body = HttpRequest.BodyPublishers.concat(
            HttpRequest.BodyPublishers.ofString(head),
            HttpRequest.BodyPublishers.ofFile(file),
            HttpRequest.BodyPublishers.ofString(tail),
        )
        return send(
            builder(path, timeout)
                .header("Origin", origin)
                .header("Content-Type", "multipart/form-data; boundary=$boundary")
                .POST(body)
                .build(),
        )
    }

    /** POST raw bytes as multipart/form-data. */
    fun uploadBytes(
        path: String,
        field: String,
        filename: String,
        contentType: String,
        bytes: ByteArray,
        timeout: Duration = Duration.ofMinutes(2),
    ): Reply {
        val boundary = "orknux-shell-${UUID.randomUUID().toString().replace("-", "")}"
        // Here the filename is placed in the quoted header as given, without the quote and newline
        // stripping that upload applies.
        val head = "--$boundary\r\n" +
            "Content-Disposition: form-data; name=\"$field\"; filename=\"$filename\"\r\n" +
            "Content-Type: $contentType\r\n\r\n"
        val body = HttpRequest.BodyPublishers.concat(
            HttpRequest.BodyPublishers.ofString(head),
            HttpRequest.BodyPublishers.ofByteArray(bytes),
            HttpRequest.BodyPublishers.ofString("\r\n--$boundary--\r\n"),
        )
        return send(
            builder(path, timeout)
                .header("Origin", origin)
                .header("Content-Type", "multipart/form-data; boundary=$boundary")
                .POST(body)
                .build(),
        )
    }

    /**
     * A reply that is bytes, not JSON. Never throws over HTTP status (the caller reads [status]).
     */
    class Bytes(val status: Int, val bytes: ByteArray, val contentType: String?) {
        val ok: Boolean get() = status in 200..299
        val text: String get() = String(bytes, StandardCharsets.UTF_8)
    }

    fun bytes(path: String, body: JsonNode?, timeout: Duration = Duration.ofMinutes(2)): Bytes {
        // A second Accept header is added next to the JSON/SSE one set in builder. The request
        // then carries both values.
        val b = builder(path, timeout).header("Accept", "audio/*, application/json")
        val req = if (body == null) {
            b.GET().build()
        } else {
            b.header("Origin", origin)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(Json.write(body)))
                .build()
        }
        val res = try {
            http.send(req, HttpResponse.BodyHandlers.ofByteArray())
        } catch (cancelled: InterruptedException) {
            Thread.currentThread().interrupt()
            throw OrknuxException("Stopped.")
        } catch (failure: IOException) {
            throw OrknuxException("Could not reach $server: ${failure.message ?: failure::class.java.simpleName}")
        }
        keepCookies(res)
        return Bytes(
            res.statusCode(),
            res.body() ?: ByteArray(0),
            res.headers().firstValue("content-type").orElse(null),
        )
    }

    fun delete(path: String): Reply =
        send(builder(path, Duration.ofSeconds(15)).header("Origin", origin).DELETE().build())

    private fun send(request: HttpRequest): Reply {
        val res = try {
            http.send(request, HttpResponse.BodyHandlers.ofString())
        } catch (cancelled: InterruptedException) {
            Thread.currentThread().interrupt()
            throw OrknuxException("Stopped.")
        } catch (failure: IOException) {
            throw OrknuxException("Could not reach $server: ${failure.message ?: failure::class.java.simpleName}")
        }
        keepCookies(res)
        // A missing body becomes an empty string, so Reply always holds a non-null body.
        return Reply(res.statusCode(), res.body() ?: "")
    }

    /**
     * Open an SSE stream. [onFrame] is called for each event as it arrives, until the stream
     * ends. There is no read timeout here: the stream stays open for as long as the server
     * writes to it.
     */
    fun stream(path: String, body: JsonNode?, opened: (InputStream) -> Unit = {}, onFrame: (SseFrame) -> Unit) {
        val b = builder(path, timeout = null).header("Accept", "text/event-stream")
        val req = if (body == null) {
            b.GET().build()
        } else {
            b.header("Origin", origin)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(Json.write(body)))
                .build()
        }
        // Unlike send and bytes, an InterruptedException is not caught here and reaches the caller
        // unchanged.
        val res = try {
            http.send(req, HttpResponse.BodyHandlers.ofInputStream())
        } catch (failure: IOException) {
            throw OrknuxException("Could not reach $server: ${failure.message ?: failure::class.java.simpleName}")
        }
        keepCookies(res)
        val input = res.body()
        // A refused stream is read to the end and closed so its message can be reported. The loop
        // below therefore only ever sees a 2xx body.
        if (res.statusCode() !in 200..299) {
            val text = input.use { it.readAllBytes().toString(StandardCharsets.UTF_8) }
            throw OrknuxException(refusalOf(res.statusCode(), text), res.statusCode())
        }
        // The caller gets the raw stream before any frame is read, which lets it close the stream
        // from another thread to stop a wait that has no timeout. The read that then fails ends
        // the loop quietly.
        opened(input)
        val parser = SseParser()
        input.bufferedReader(StandardCharsets.UTF_8).use { reader ->
            while (true) {
                // Any IOException during a read is treated as end of stream rather than an error,
                // so a dropped connection and a deliberate close look the same to the caller.
                val line = try {
                    reader.readLine()
                } catch (interrupted: IOException) {
                    // A failed read ends the stream quietly.
                    null
                }
                if (line == null) break
                val frame = parser.line(line) ?: continue
                onFrame(frame)
            }
            // A final frame with no trailing blank line still counts as a frame.
            parser.line("")?.let { onFrame(it) }
        }
    }

    /**
     * POST a GraphQL document and return `data`, throwing [OrknuxException] when there is no
     * data to return — including when HTTP answers 200 but the reply carries GraphQL errors.
     */
    fun graphql(query: String, variables: JsonNode = Json.obj()): JsonNode {
        val body = Json.obj()
        body.put("query", query)
        body.set<JsonNode>("variables", variables)
        val reply = post("/graphql", body)
        // 401 and 403 both mean sign in again here, unlike refusalOf, which words 403 as a plain
        // refusal.
        if (reply.status == 401 || reply.status == 403) {
            throw OrknuxException(
                "Not signed in to $server, or the sign-in has expired. Run: orknux login",
                status = reply.status,
            )
        }
        if (!reply.ok) throw OrknuxException(refusalOf(reply.status, reply.body), status = reply.status)

        val envelope = runCatching { reply.json() }
            .getOrElse { throw OrknuxException("The server answered something that is not JSON.") }

        val errors = envelope.list("errors")
        if (errors.isNotEmpty()) {
            // Only the first GraphQL error is reported. Its extensions.code travels in the
            // exception so callers can branch on it. A 200 that carries errors still throws, even
            // when partial data is present.
            val first = errors.first()
            val code = first.get("extensions").str("code")
            throw OrknuxException(first.str("message") ?: "The server refused.", status = reply.status, code = code)
        }
        return envelope.get("data") ?: throw OrknuxException("The server's answer had no data.")
    }

    /** Adopt whatever the server just set; an empty value or Max-Age=0 clears the cookie. */
    private fun keepCookies(response: HttpResponse<*>) {
        val set = response.headers().allValues("set-cookie")
        if (set.isEmpty()) return
        var changed = false
        for (header in set) {
            val pair = header.substringBefore(';')
            val name = pair.substringBefore('=').trim()
            val value = pair.substringAfter('=', "").trim()
            if (name.isEmpty()) continue
            // Max-Age=0 or an empty value drops the cookie from the jar. The match is
            // case-insensitive and must follow a semicolon, so a cookie value that merely contains
            // "max-age=0" is not taken for an expiry. Expires dates are not read, so a cookie
            // expired only that way stays in the jar.
            val expired = Regex("(?i);\\s*max-age=0\\b").containsMatchIn(header) || value.isEmpty()
            if (expired) {
                if (jar.remove(name) != null) changed = true
            } else if (jar[name] != value) {
                jar[name] = value
                changed = true
            }
        }
        // The hook fires only when the jar really changed, so a reply that re-sends the same
        // cookies triggers no write. It is handed a copy, so the receiver cannot alter the live
        // jar.
        if (changed) onCookies(jar.toMap())
    }

    companion object {
        /** A bare host gets https; localhost and loopback addresses stay plain HTTP. */
        fun normaliseServer(raw: String): String {
            val s = raw.trim().trimEnd('/')
            return when {
                s.startsWith("http://") || s.startsWith("https://") -> s
                s.startsWith("localhost") || s.startsWith("127.") || s.startsWith("[::1]") -> "http://$s"
                else -> "https://$s"
            }
        }

        /** scheme://host[:port] — the value a credentialed write puts in Origin. */
        fun originOf(server: String): String {
            val uri = URI.create(server)
            val port = if (uri.port == -1) "" else ":${uri.port}"
            return "${uri.scheme}://${uri.host}$port"
        }

        /**
         * Only the text after the last dot counts, compared in lowercase. "a.tar.GZ" gives "gz",
         * which is not listed and falls to octet-stream. A name with no dot does the same.
         */
        fun contentTypeOf(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
            "json" -> "application/json"
            "csv" -> "text/csv"
            "pdf" -> "application/pdf"
            "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            "svg" -> "image/svg+xml"
            "txt", "log" -> "text/plain"
            "md" -> "text/markdown"
            "html", "htm" -> "text/html"
            "xml" -> "application/xml"
            "zip" -> "application/zip"
            "mp3" -> "audio/mpeg"
            "wav" -> "audio/wav"
            "mp4" -> "video/mp4"
            else -> "application/octet-stream"
        }

        fun encode(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8)

        /** The most specific thing the server can be got to say, else a plain statement of fact. */
        fun refusalOf(status: Int, body: String): String {
            val parsed = runCatching { Json.parse(body) }.getOrNull()
            // The first of detail, message, reason or error that parses as text wins. A body that
            // is not JSON falls through to the status wording.
            return parsed?.str("detail") ?: parsed?.str("message") ?: parsed?.str("reason") ?: parsed?.str("error")
                ?: when (status) {
                    401 -> "Not signed in, or the sign-in has expired. Run: orknux login"
                    403 -> "The server refused (403)."
                    404 -> "The server has no such address (404)."
                    else -> "The server answered $status."
                }
        }
    }
}
