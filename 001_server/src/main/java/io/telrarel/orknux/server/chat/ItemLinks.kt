package io.telrarel.orknux.server.chat

import io.telrarel.orknux.server.security.InstallationAddress
import io.telrarel.orknux.server.security.WebProperties
import org.springframework.stereotype.Component
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper
import java.net.URI

/**
 * Reads the link to a page out of the result a tool returned. The link only ever
 * points at this installation: an absolute address on another origin is dropped.
 */
@Component
class ItemLinks(private val address: InstallationAddress, private val web: WebProperties) {
    /**
     * The link in a tool's result, or null when there is not one, or when its address
     * does not name a page this installation can offer.
     */
    fun of(result: String?) = of(result, base())

    private fun base(): String {
        val configured = address.base()
        // An address configured for the installation wins over the allowed origins.
        if (configured.isNotEmpty()) return configured

        // Falls back to the first allowed origin, without a trailing slash.
        return web.allowedOrigins.firstOrNull()?.trimEnd('/').orEmpty()
    }

    companion object {
        private val reader = ObjectMapper()

        /** A page's own address: a workspace id and a route below it. */
        private val PAGE = Regex("^/workspace/\\d+/.+")

        // Fields a result may name its page by, in order of preference.
        private val NAMES = listOf("title", "name", "workflow", "created", "updated", "agent")

        /**
         * Longer results are skipped before parsing, so a huge tool output costs no JSON read.
         */
        private const val LONGEST_READ = 200_000

        /**
         * [base] is the installation's own origin, or empty, in which case only a path
         * starting with "/" can be the link.
         */
        fun of(result: String?, base: String): ItemLink? {
            // Oversized results are not parsed.
            if (result == null || result.isBlank() || result.length > LONGEST_READ) return null

            // Only a JSON object can carry a link.
            if (result.firstOrNull { !it.isWhitespace() } != '{') return null

            // Text that starts like an object but does not parse yields no link, not an error.
            val tree = runCatching { reader.readTree(result) }.getOrNull() ?: return null
            if (!tree.isObject) return null

            val url = tree.path("url")
            if (!url.isString) {
                // A result wrapped as a single string field is read through.
                val wrapped = tree.path("result")
                // Unwrapping only one lone "result" field keeps an object with other fields from
                // being read as a link; each level repeats the size and shape checks.
                return if (tree.size() == 1 && wrapped.isString) of(wrapped.stringValue(), base) else null
            }

            // A url that names no page of this installation drops the whole link, even when a name
            // is present.
            val path = pathOf(url.stringValue(), base) ?: return null
            return ItemLink(url = path, name = nameOf(tree))
        }

        /**
         * The page the advertised address names - in this installation's terms, or
         * null when it names none.
         */
        private fun pathOf(url: String, base: String): String? {
            // A relative path is taken as it is; an absolute address only when it is
            // on this installation's origin.
            val path =
                if (url.startsWith("/")) {
                    // A path starting with "/" may still be "//host/...", which the URI check
                    // below rejects.
                    url
                } else if (base.isNotEmpty() && (url == base || url.startsWith("$base/"))) {
                    url.removePrefix(base)
                } else {
                    // another origin
                    return null
                }

            // Text that is not a valid URI yields no link.
            val uri = runCatching { URI(path) }.getOrNull() ?: return null
            // The link stays on this origin: no scheme and no host of its own.
            if (uri.scheme != null || uri.rawAuthority != null) return null

            // The page pattern is checked on the path alone, so a query is kept in the link
            // without affecting the match.
            val bare = uri.path ?: return null
            return path.takeIf { PAGE.matches(bare) }
        }

        /**
         * The first non-blank string in the order of NAMES wins, trimmed; null when none is
         * present.
         */
        private fun nameOf(tree: JsonNode) =
            NAMES.asSequence()
                .map { tree.path(it) }
                .firstOrNull { it.isString && it.stringValue().isNotBlank() }
                ?.stringValue()
                ?.trim()
    }
}
