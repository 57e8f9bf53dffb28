package io.telrarel.orknux.server.embedded

import io.telrarel.orknux.connector.proxy.ProxyRouter
import io.telrarel.orknux.connector.security.HeldCredential
import io.telrarel.orknux.server.action.ValueType
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Lazy
import org.springframework.stereotype.Component
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper

/**
 * Web search with the workspace's engine and key ([SearchSettings]): pages for a query, and
 * pictures for one. Agents call it as `web_search`; research calls [run] with the option
 * `search` or `searchImages`. Both answer `{results: [{url, title, snippet}], images: [{url,
 * title, source}], answer?}`, or `{error}`. The engines' addresses are settings, so that a
 * stand-in can answer in their place.
 */
@Component
class SearchCapability(
    private val settings: SearchSettings,
    private val proxy: ProxyRouter,
    private val tuning: Tuning,
    private val mapper: ObjectMapper,
    @Lazy private val addresses: PictureAddresses,
    @Value("\${orknux.search.tavily-url:https://api.tavily.com}") private val tavilyUrl: String,
    @Value("\${orknux.search.brave-url:https://api.search.brave.com}") private val braveUrl: String,
) : EmbeddedCapability {

    override val key = "web"
    override val name = "Web search"

    override fun tools() = listOf(
        EmbeddedTool(
            name = SEARCH_TOOL,
            description = "Searches the web and answers the pages found for a query: each page's address, " +
                "title and a snippet of what it says. Set images to true to find pictures instead.",
            params = listOf(
                EmbeddedParam(QUERY, ValueType.STRING, "What to search for.", required = true),
                EmbeddedParam(LIMIT, ValueType.NUMBER, "How many results to answer. Left out, 5."),
                EmbeddedParam(IMAGES, ValueType.BOOLEAN, "true to search for pictures rather than pages."),
            ),
            summary = "Searches the web for pages or pictures.",
            readOnly = true,
        ),
    )

    override fun run(name: String, arguments: String, workspaceId: Long, sessionId: Long?): String {
        if (name != SEARCH_TOOL) return error("There is no tool called ${key}_$name.")
        // Arguments that are not JSON read as a page search, and the run below then answers the
        // JSON error.
        val images = runCatching { mapper.readTree(arguments) }.getOrNull()?.let { XmlCapability.flag(it, IMAGES) } ?: false
        // Agents' searches go through the same path as research, with no caller login.
        val found = run(if (images) SEARCH_IMAGES else SEARCH, arguments, workspaceId, callerLogin = null)
        // The pictures found are ones picture_view may fetch in this conversation.
        if (images && sessionId != null) runCatching { mapper.readTree(found) }.getOrNull()?.path(IMAGES)?.values()
            ?.mapNotNull { it.path("url").takeIf { url -> url.isString }?.stringValue() }?.let { addresses.record(sessionId, it) }
        // The answer is passed on unchanged; recording the picture addresses does not alter it.
        return found
    }

    /** One search by option name: `search` for pages, `searchImages` for pictures. */
    fun run(optionName: String, inputJson: String, workspaceId: Long, callerLogin: String?): String {
        val args = runCatching { mapper.readTree(inputJson) }.getOrNull() ?: return error("That is not valid JSON.")
        val query = args.path(QUERY).takeIf { it.isString }?.stringValue()?.trim()?.takeIf { it.isNotEmpty() }
            ?: return error("Give the query to search for.")
        // A missing or non-positive limit means 5, and any limit is capped by SEARCH_RESULTS_MOST:
        // asking for 50 with a cap of 20 gives 20.
        val limit = (XmlCapability.number(args, LIMIT)?.takeIf { it > 0 } ?: DEFAULT_LIMIT)
            .coerceAtMost(tuning.get(Tunable.SEARCH_RESULTS_MOST))
        // The option is checked only after the JSON and the query, so those errors come first.
        val images = when (optionName) {
            SEARCH -> false
            SEARCH_IMAGES -> true
            else -> return error("Web search has no option called $optionName.")
        }
        // Without a usable key nothing is sent, and the answer says whether the key's variable is
        // missing or no key is set at all.
        val key = when (val held = settings.keyOf(workspaceId)) {
            is HeldCredential.Held -> held.credential
            is HeldCredential.Unresolved -> return error("The web-search key's variable is gone or empty; an administrator sets it again.")
            HeldCredential.Absent -> return error("This workspace has no web-search key; an administrator sets one.")
        }
        val engine = settings.engineOf(workspaceId)
        return runCatching {
            when (engine) {
                // Only Tavily is asked to compose an answer; Brave searches ignore composeAnswer.
                SearchEngine.TAVILY -> tavily(key, query, limit, images, settings.of(workspaceId).composeAnswer)
                SearchEngine.BRAVE -> brave(key, query, limit, images)
            }
        }.getOrElse { error("${engine.title} did not answer the search: ${it.message ?: it.toString()}") }
    }

    private fun tavily(key: String, query: String, limit: Int, images: Boolean, compose: Boolean): String {
        val body = mapper.writeValueAsString(
            mapOf(
                "query" to query, "max_results" to limit, "include_answer" to compose,
                "include_images" to images, "include_image_descriptions" to images,
            ),
        )
        // The trailing slash is trimmed so that a configured ".../" does not produce "//search".
        val request = HttpRequest.newBuilder(URI.create("${tavilyUrl.trimEnd('/')}/search"))
            .header("Authorization", "Bearer $key")
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body))
        val said = send(request)
        val out = linkedMapOf<String, Any?>()
        if (images) {
            // The results are cut to the limit here as well, in case the engine answers more. Each
            // image may be a bare string or an object with a url; entries without a url are
            // dropped, and the source is always null.
            out["images"] = said.path("images").take(limit).mapNotNull { image ->
                val url = if (image.isString) image.stringValue() else image.path("url").takeIf { it.isString }?.stringValue()
                url?.let { mapOf("url" to it, "title" to image.path("description").takeIf { d -> d.isString }?.stringValue(), "source" to null) }
            }
        } else {
            out["results"] = said.path("results").take(limit).map { hit ->
                mapOf("url" to text(hit, "url"), "title" to text(hit, "title"), "snippet" to text(hit, "content"))
            }
        }
        // The answer is included only when the engine gives it as text.
        said.path("answer").takeIf { it.isString }?.let { out["answer"] = it.stringValue() }
        return mapper.writeValueAsString(out)
    }

    private fun brave(key: String, query: String, limit: Int, images: Boolean): String {
        val path = if (images) "images" else "web"
        val request = HttpRequest.newBuilder(
            URI.create("${braveUrl.trimEnd('/')}/res/v1/$path/search?q=${URLEncoder.encode(query, Charsets.UTF_8)}&count=$limit"),
        ).header("X-Subscription-Token", key).header("Accept", "application/json").GET()
        val said = send(request)
        val out = if (images) {
            mapOf(
                "images" to said.path("results").take(limit).map { hit ->
                    mapOf("url" to text(hit.path("properties"), "url"), "title" to text(hit, "title"), "source" to text(hit, "url"))
                },
            )
        } else {
            mapOf(
                "results" to said.path("web").path("results").take(limit).map { hit ->
                    mapOf("url" to text(hit, "url"), "title" to text(hit, "title"), "snippet" to text(hit, "description"))
                },
            )
        }
        return mapper.writeValueAsString(out)
    }

    private fun send(request: HttpRequest.Builder): JsonNode {
        val timeout = Duration.ofSeconds(tuning.get(Tunable.SEARCH_TIMEOUT_SECONDS).toLong())
        val response = proxy.builder().connectTimeout(timeout).build()
            .send(proxy.authorized(request.timeout(timeout).build()), HttpResponse.BodyHandlers.ofString())
        // Only a status of 400 or above is refused; any other answer is parsed as JSON.
        check(response.statusCode() < 400) { "it answered ${response.statusCode()}" }
        return mapper.readTree(response.body())
    }

    private fun text(node: JsonNode, field: String): String? = node.path(field).takeIf { it.isString }?.stringValue()

    private fun error(said: String) = mapper.writeValueAsString(mapOf("error" to said))

    companion object {
        const val SEARCH_TOOL = "search"
        const val SEARCH = "search"
        const val SEARCH_IMAGES = "searchImages"
        const val QUERY = "query"
        const val LIMIT = "limit"
        const val IMAGES = "images"
        const val DEFAULT_LIMIT = 5
    }
}
