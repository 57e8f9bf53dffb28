package io.telrarel.orknux.server.research

import io.telrarel.orknux.connector.security.HeldCredential
import io.telrarel.orknux.server.embedded.HttpCapability
import io.telrarel.orknux.server.embedded.SearchCapability
import io.telrarel.orknux.server.embedded.SearchSettings
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.springframework.stereotype.Component
import tools.jackson.databind.ObjectMapper
import java.util.Base64

/** Reads the web through the workspace's search and HTTP capabilities. */
@Component
class WorkspaceResearchWeb(
    private val search: SearchCapability,
    private val http: HttpCapability,
    private val mapper: ObjectMapper,
    private val searchSettings: SearchSettings,
) : ResearchWeb {

    /**
     * Search is ready only while the workspace's key is actually held; any other credential state
     * reads as not ready.
     */
    override fun searchReady(workspaceId: Long): Boolean =
        searchSettings.keyOf(workspaceId) is HeldCredential.Held

    override fun search(workspaceId: Long, query: String, limit: Int): Result<List<SearchHit>> {
        val said = search.run(
            optionName = SEARCH,
            inputJson = mapper.writeValueAsString(mapOf("query" to query, "limit" to limit)),
            workspaceId = workspaceId,
            callerLogin = null,
        )
        val node = runCatching { mapper.readTree(said) }.getOrNull()
            ?: return Result.failure(IllegalStateException("the search answered something that is not JSON"))
        // An answer carrying an `error` becomes a failure rather than an empty list that would
        // read as "found nothing".
        node.path("error").takeIf { it.isTextual }?.let {
            return Result.failure(IllegalStateException(it.stringValue()))
        }
        val hits = node.path("results").mapNotNull { hit ->
            val url = hit.path("url").takeIf { it.isTextual }?.stringValue() ?: return@mapNotNull null
            // A hit without a title takes its address as the title; a hit without a textual url is
            // dropped entirely.
            val title = hit.path("title").takeIf { it.isTextual }?.stringValue() ?: url
            val snippet = hit.path("snippet").takeIf { it.isTextual }?.stringValue() ?: ""
            SearchHit(title, url, snippet)
        }
        return Result.success(hits)
    }

    override fun read(workspaceId: Long, url: String): PageRead {
        val said = http.run(
            optionName = GET,
            inputJson = mapper.writeValueAsString(mapOf("url" to url)),
            workspaceId = workspaceId,
            callerLogin = null,
        )
        val node = runCatching { mapper.readTree(said) }.getOrNull()
            ?: return PageRead.Unread("the answer was not JSON")
        node.path("error").takeIf { it.isTextual }?.let { return PageRead.Unread(it.stringValue()) }
        val body = node.path("body").takeIf { it.isTextual }?.stringValue()
            ?: return PageRead.Unread("the page had no body")
        // Jsoup reads the markup only to pull the text and the pictures out of it.
        val page = Jsoup.parse(body, url)
        // A blank title is reported as no title rather than an empty string.
        val title = page.title().takeIf { it.isNotBlank() }
        // A page whose markup has no body element falls back to the text of the whole document.
        return PageRead.Read(title, page.body()?.text() ?: page.text(), picturesOn(page, url))
    }

    override fun searchImages(workspaceId: Long, query: String, limit: Int): Result<List<ImageHit>> {
        val said = search.run(
            optionName = SEARCH_IMAGES,
            inputJson = mapper.writeValueAsString(mapOf("query" to query, "limit" to limit)),
            workspaceId = workspaceId,
            callerLogin = null,
        )
        val node = runCatching { mapper.readTree(said) }.getOrNull()
            ?: return Result.failure(IllegalStateException("the search answered something that is not JSON"))
        // An answer carrying an `error` is a failure, not a search that found nothing.
        node.path("error").takeIf { it.isTextual }?.let {
            return Result.failure(IllegalStateException(it.stringValue()))
        }
        val hits = node.path("images").mapNotNull { image ->
            val url = image.path("url").takeIf { it.isTextual }?.stringValue()
                ?.trim()?.takeIf { it.isNotEmpty() }
                ?: return@mapNotNull null
            ImageHit(
                url = url,
                caption = image.path("title").takeIf { it.isTextual }?.stringValue(),
                page = image.path("source").takeIf { it.isTextual }?.stringValue(),
            )
        }
        return Result.success(hits)
    }

    override fun image(workspaceId: Long, url: String): ImageFetched {
        val said = http.run(
            optionName = DOWNLOAD,
            inputJson = mapper.writeValueAsString(mapOf("url" to url)),
            workspaceId = workspaceId,
            callerLogin = null,
        )
        val node = runCatching { mapper.readTree(said) }.getOrNull()
            ?: return ImageFetched.Unfetched("the answer was not JSON")
        node.path("error").takeIf { it.isTextual }?.let {
            return ImageFetched.Unfetched(it.stringValue())
        }
        val status = node.path("status").takeIf { it.isNumber }?.intValue() ?: 0
        // A missing or non-numeric status reads as 0, so an answer without a status is treated as
        // a success and only the body decides.
        if (status >= 400) return ImageFetched.Unfetched("the address answered $status")
        // A redirect that is not followed, such as one from https to http, is failed here rather
        // than its body being taken for picture bytes.
        if (status in 300..399) {
            return ImageFetched.Unfetched("the address answered $status, a redirect, which is not followed")
        }
        val encoded = node.path("base64").takeIf { it.isTextual }?.stringValue()
            ?: return ImageFetched.Unfetched("the answer had no body")
        val bytes = runCatching { Base64.getDecoder().decode(encoded) }.getOrNull()
            ?: return ImageFetched.Unfetched("the answer had no body")
        // An empty base64 string decodes to zero bytes and is still returned as a fetched image.
        return ImageFetched.Fetched(bytes, node.path("contentType").takeIf { it.isTextual }?.stringValue())
    }

    companion object {
        private val WHITESPACE = Regex("\\s+")

        private const val SEARCH = "search"
        private const val SEARCH_IMAGES = "searchImages"
        private const val GET = "get"
        private const val DOWNLOAD = "download"

        /** The most characters a caption keeps. */
        const val MOST_CAPTION = 200

        /** The images a page carries, each paired with the text that describes it. A picture
         *  with no caption is dropped. */
        fun picturesOn(page: Document, url: String): List<ImageHit> {
            // Keyed by absolute address, in insertion order, so the social preview, then figure
            // images, then other images win the caption for an address they share, and the result
            // keeps that order.
            val found = LinkedHashMap<String, ImageHit>()
            // The social preview first, captioned by its own alt text or else the page title.
            page.select("meta[property=og:image], meta[name=og:image]").firstOrNull()?.let { meta ->
                val alt = page.select("meta[property=og:image:alt]").firstOrNull()
                    ?.attr("content")?.takeIf { it.isNotBlank() }
                // A relative content value has no absolute form, so the raw attribute is tried,
                // and addPicture drops it unless it already starts with http or https.
                addPicture(found, url, meta.absUrl("content").ifEmpty { meta.attr("content") }, alt ?: page.title())
            }
            // A figure's caption belongs to its image clearly, so it is taken over the alt text.
            page.select("figure img[src]").forEach { img ->
                val caption = img.closest("figure")?.selectFirst("figcaption")
                    ?.text()?.takeIf { it.isNotBlank() }
                // An image inside a figure with neither caption nor alt text gives a null caption
                // here and is dropped; the alt-only pass below skips it as well, since it needs an
                // alt attribute.
                addPicture(found, url, img.absUrl("src"), caption ?: img.attr("alt"))
            }
            page.select("img[src][alt]").forEach { img ->
                addPicture(found, url, img.absUrl("src"), img.attr("alt"))
            }
            return found.values.toList()
        }

        /** What a caption is allowed to be: one line of text, at most [MOST_CAPTION] characters.
         *
         *  `null` means the picture is not captioned, and an uncaptioned picture is not kept. */
        fun captionOf(said: String?): String? {
            // Every run of whitespace, newlines included, becomes one space, so a caption is
            // always a single line.
            val text = said?.replace(WHITESPACE, " ")?.trim() ?: return null
            // Trimming again after the cut drops a space left at the end; for example a
            // 250-character caption keeps its first 200 characters, fewer if the 200th is a space.
            return text.take(MOST_CAPTION).trim().takeIf { it.isNotEmpty() }
        }

        private fun addPicture(found: LinkedHashMap<String, ImageHit>, pageUrl: String, src: String?, alt: String?) {
            // Only http and https addresses are kept, matched without regard to case; an empty,
            // relative or data address is dropped.
            val absolute = src?.trim()?.takeIf {
                it.startsWith("http://", ignoreCase = true) || it.startsWith("https://", ignoreCase = true)
            } ?: return
            val caption = captionOf(alt) ?: return
            // The first caption for an address is kept over any later one.
            found.putIfAbsent(absolute, ImageHit(absolute, caption, pageUrl))
        }
    }
}
