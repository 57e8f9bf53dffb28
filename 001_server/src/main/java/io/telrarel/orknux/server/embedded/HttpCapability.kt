package io.telrarel.orknux.server.embedded

import io.telrarel.orknux.connector.proxy.ProxyRouter
import io.telrarel.orknux.server.action.ValueType
import io.telrarel.orknux.server.llm.LlmSessionStore
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import io.telrarel.orknux.workflow.script.StoredKind
import java.io.InputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.Base64
import java.util.HexFormat
import java.security.MessageDigest
import org.springframework.beans.factory.ObjectProvider
import org.springframework.stereotype.Component
import tools.jackson.databind.ObjectMapper

/**
 * The agents' HTTP tools, `http_request` and `http_download`, under the installation's
 * [HttpToolPolicy]; and the server's own reading of the web for research ([run] with the option
 * `get` or `download`), which reads the addresses a search answered and so is not held to the
 * agents' policy. Every request goes out through the [ProxyRouter].
 */
@Component
class HttpCapability(
    private val policy: HttpToolPolicy,
    private val proxy: ProxyRouter,
    private val scratch: ObjectProvider<LlmSessionStore>,
    private val tuning: Tuning,
    private val mapper: ObjectMapper,
) : EmbeddedCapability {

    override val key = "http"
    override val name = "HTTP"

    override fun tools() = listOf(
        EmbeddedTool(
            name = REQUEST,
            description = "Sends an HTTP request and answers the status, the content type and the body as text. " +
                "Only the addresses and methods this installation's HTTP policy allows are reached.",
            params = listOf(
                EmbeddedParam(URL, ValueType.STRING, "The http or https address.", required = true),
                EmbeddedParam(METHOD, ValueType.STRING, "One of ${HttpToolPolicy.METHODS.joinToString(", ")}. Left out, GET."),
                EmbeddedParam(HEADERS, ValueType.MAP, "Request headers, name to value."),
                EmbeddedParam(BODY, ValueType.STRING, "The request body, for POST, PUT and PATCH."),
            ),
            summary = "Sends an HTTP request to an allowed address.",
        ),
        EmbeddedTool(
            name = DOWNLOAD,
            description = "Downloads a file from an allowed address into this session's store and answers the key " +
                "it is kept under, for the tools that read files by key.",
            params = listOf(EmbeddedParam(URL, ValueType.STRING, "The http or https address.", required = true)),
            summary = "Downloads a file into the session's store.",
        ),
    )

    override fun run(name: String, arguments: String, workspaceId: Long, sessionId: Long?): String {
        // Arguments that are not JSON get an {error} answer for the model rather than an
        // exception.
        val args = runCatching { mapper.readTree(arguments) }.getOrNull() ?: return error("That is not valid JSON.")
        val url = args.path(URL).takeIf { it.isString }?.stringValue()?.trim()?.takeIf(::isAddress)
            ?: return error("Give an http or https url.")
        return when (name) {
            REQUEST -> {
                // A method left out means GET; " post " becomes "POST" before the checks below.
                val method = args.path(METHOD).takeIf { it.isString }?.stringValue()?.trim()?.uppercase() ?: "GET"
                // The method list is checked before the policy so that an unknown method is named
                // as such, not as an address the policy refuses.
                if (method !in HttpToolPolicy.METHODS) return error("The HTTP tools send ${HttpToolPolicy.METHODS.joinToString(", ")}, not $method.")
                // The policy refusal comes before anything is sent, so a refused request never
                // leaves the server.
                policy.refusal(url, method)?.let { return error(it) }
                // Headers that are not an object give no entries, and each value is read as a
                // string.
                val headers = args.path(HEADERS).properties().associate { (k, v) -> k to v.asString() }
                val body = args.path(BODY).takeIf { it.isString }?.stringValue()
                // A send that throws comes back as an {error} naming the method and address, never
                // as an exception.
                runCatching { send(url, method, headers, body, followsForAgents()) }
                    .map { answered(it, asText = true) }
                    .getOrElse { error("$method $url failed: ${it.message ?: it}") }
            }
            DOWNLOAD -> {
                // Downloads are kept under a session, so a call without one is refused before
                // anything is fetched.
                val session = sessionId ?: return error("Downloads are kept in a session, and this call runs in none.")
                mayFetch(url)?.let { return error(it) }
                val store = scratch.getObject()
                // The cap is the smaller of the tuned size and what the store can hold; with
                // HTTP_DOWNLOAD_MB at 10 it is at most 10 × 1,048,576 = 10,485,760 bytes.
                val most = minOf(tuning.get(Tunable.HTTP_DOWNLOAD_MB) * MEGABYTE, store.mostBinaryBytes())
                when (val fetched = bytes(url, most, followsForAgents())) {
                    is Bytes.Refused -> error(fetched.why)
                    is Bytes.Fetched -> {
                        // A 3xx is refused too, because with redirects not followed it is the
                        // redirect's own answer and not the file.
                        if (fetched.status >= 300) return error("$url answered ${fetched.status}, so nothing was kept.")
                        val type = fetched.contentType ?: "application/octet-stream"
                        // The key depends on the address alone (the first 12 hex digits of its
                        // SHA-256), so downloading the same address again in a session gives the
                        // same key.
                        val kept = "download-" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(url.toByteArray())).take(12)
                        // The bytes are kept as a JSON string of their base64; put answers a
                        // reason when it fails and null when it succeeds.
                        store.put(session, kept, mapper.writeValueAsString(Base64.getEncoder().encodeToString(fetched.bytes)), StoredKind(type, true))
                            ?.let { return error("The file could not be kept: $it.") }
                        mapper.writeValueAsString(mapOf("key" to kept, "contentType" to type, "sizeBytes" to fetched.bytes.size))
                    }
                }
            }
            else -> error("There is no tool called ${key}_$name.")
        }
    }

    /**
     * The server's own GET of [inputJson]'s `url`: `get` answers the body as text, `download` as
     * base64; both with the status and content type, or `{error}`.
     */
    fun run(optionName: String, inputJson: String, workspaceId: Long, callerLogin: String?): String {
        val url = runCatching { mapper.readTree(inputJson).path(URL).stringValue() }.getOrNull()?.trim()?.takeIf(::isAddress)
            ?: return error("Give an http or https url.")
        val asText = when (optionName) {
            GET -> true
            DOWNLOAD -> false
            else -> return error("HTTP has no option called $optionName.")
        }
        if (!asText) {
            // The server's own download follows redirects, is not checked against the agents'
            // policy, and is capped only by the tuned size, since nothing is stored.
            return when (val fetched = bytes(url, tuning.get(Tunable.HTTP_DOWNLOAD_MB) * MEGABYTE, follow = true)) {
                is Bytes.Refused -> error(fetched.why)
                is Bytes.Fetched -> mapper.writeValueAsString(
                    mapOf("status" to fetched.status, "contentType" to fetched.contentType, "base64" to Base64.getEncoder().encodeToString(fetched.bytes)),
                )
            }
        }
        return runCatching { send(url, "GET", emptyMap(), null, follow = true) }
            .map { answered(it, asText = true) }
            .getOrElse { error("GET $url failed: ${it.message ?: it}") }
    }

    /** Why an agent may not GET [url] of its own choosing; null when it may. */
    fun mayFetch(url: String): String? = policy.refusal(url, "GET")

    /** Whether an agent's own address is followed where it redirects: not under an allow list, which a redirect would leave. */
    fun followsForAgents(): Boolean = policy.view().kind != HttpToolPolicyKind.ALLOW_LISTED

    /** GETs [url], reading at most [most] bytes of its answer. */
    fun bytes(url: String, most: Long, follow: Boolean): Bytes = runCatching {
        val response = client(follow).send(BytesAnsweredFetched(proxy)(request(url, "GET", emptyMap(), null)), HttpResponse.BodyHandlers.ofInputStream())
        // readAtMost answers null only when the body is larger than most. The message divides
        // whole megabytes, so a cap of 5,000,000 bytes reads as "4 MB".
        val read = response.body().use { readAtMost(it, most) } ?: return Bytes.Refused("it is larger than the ${most / MEGABYTE} MB allowed")
        Bytes.Fetched(response.statusCode(), read, contentTypeOf(response))
    }.getOrElse { Bytes.Refused(it.message ?: it.toString()) }

    /** What a GET of bytes came to. */
    sealed interface Bytes {
        class Refused(val why: String) : Bytes
        class Fetched(val status: Int, val bytes: ByteArray, val contentType: String?) : Bytes
    }

    private fun send(url: String, method: String, headers: Map<String, String>, body: String?, follow: Boolean): HttpResponse<String> =
        client(follow).send(SendAnsweredFetched(proxy)(request(url, method, headers, body)), HttpResponse.BodyHandlers.ofString())

    private fun request(url: String, method: String, headers: Map<String, String>, body: String?): HttpRequest {
        val builder = HttpRequest.newBuilder(URI.create(url)).timeout(timeout())
        // A header the builder refuses, such as a restricted name or an invalid value, is dropped
        // and the request still goes.
        headers.forEach { (name, value) -> runCatching { builder.header(name, value) } }
        // A body is sent with whatever method was given; without one the request has no body.
        return builder.method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody()).build()
    }

    /**
     * A new client is built for each call, so the redirect choice and the timeout in force apply
     * to this request alone.
     */
    private fun client(follow: Boolean): HttpClient = proxy.builder().connectTimeout(timeout())
        .followRedirects(if (follow) HttpClient.Redirect.NORMAL else HttpClient.Redirect.NEVER).build()

    private fun timeout() = Duration.ofSeconds(tuning.get(Tunable.HTTP_TIMEOUT_SECONDS).toLong())

    private fun answered(response: HttpResponse<String>, asText: Boolean): String {
        val most = tuning.get(Tunable.HTTP_BODY_CHARACTERS)
        val body = response.body().orEmpty()
        val out = linkedMapOf<String, Any?>("status" to response.statusCode(), "contentType" to contentTypeOf(response))
        if (asText) out["body"] = body.take(most)
        // The note is added even when the body itself is left out: with a 50,000-character body
        // and HTTP_BODY_CHARACTERS at 20,000, the first 20,000 are given.
        if (body.length > most) out["cut"] = "The body is ${body.length} characters; the first $most are given."
        return mapper.writeValueAsString(out)
    }

    /**
     * "Text/HTML; charset=UTF-8" becomes "text/html"; with no Content-Type header the value is
     * null.
     */
    private fun contentTypeOf(response: HttpResponse<*>): String? =
        response.headers().firstValue("Content-Type").orElse(null)?.substringBefore(';')?.trim()?.lowercase()

    private fun readAtMost(input: InputStream, most: Long): ByteArray? {
        // One byte more than most is asked for, so that a longer body shows up as size > most. The
        // count is capped at Int.MAX_VALUE because readNBytes takes an Int; for 1 MB it reads up
        // to 1,048,577 bytes.
        val read = input.readNBytes((most + 1).coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
        return if (read.size > most) null else read
    }

    private fun isAddress(url: String) = url.startsWith("http://", ignoreCase = true) || url.startsWith("https://", ignoreCase = true)

    private fun error(said: String) = mapper.writeValueAsString(mapOf("error" to said))

    companion object {
        const val REQUEST = "request"
        const val DOWNLOAD = "download"
        const val GET = "get"
        const val URL = "url"
        const val METHOD = "method"
        const val HEADERS = "headers"
        const val BODY = "body"
        private const val MEGABYTE = 1024L * 1024

        /** The tools' names as a model calls them. */
        val TOOLS = listOf("http_$REQUEST", "http_$DOWNLOAD")
    }
}
