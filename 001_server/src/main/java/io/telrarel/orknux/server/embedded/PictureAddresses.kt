package io.telrarel.orknux.server.embedded

import io.telrarel.orknux.server.chat.AgentTools
import io.telrarel.orknux.server.llm.LlmSessionStore
import io.telrarel.orknux.server.llm.StoredTypes
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import io.telrarel.orknux.workflow.script.StoredKind
import org.springframework.stereotype.Component
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper
import java.security.MessageDigest
import java.util.Base64
import java.util.HexFormat

/**
 * The addresses a picture search answered in this conversation, and the fetching of a chosen one
 * into a key the model is shown. The addresses are held per conversation, under one reserved key.
 */
@Component
class PictureAddresses(
    private val http: HttpCapability,
    private val scratch: LlmSessionStore,
    private val mapper: ObjectMapper,
    /** The ceiling a fetched picture is held to is a setting ([Tunable.PICTURE_URL_MB]). */
    private val tuning: Tuning = Tuning.DEFAULTS,
) {

    /** This conversation's searched addresses, held under one reserved key. */
    fun record(sessionId: Long, addresses: List<String>) {
        // Blank or non-http entries are dropped; if none remain, the stored record is left as it
        // was.
        val kept = addresses.map(String::trim).filter(::isAddress)
        if (kept.isEmpty()) return
        // A re-recorded address moves to the newest end rather than appearing twice; with more
        // than 500, the oldest fall off. For example, holding [a, b] and recording [b, c] keeps
        // [a, b, c].
        val merged = (recorded(sessionId).filterNot { it in kept.toSet() } + kept).takeLast(MOST_RECORDED)
        scratch.put(sessionId, RECORD, mapper.writeValueAsString(merged), StoredKind("application/json", false))
    }

    /** Whether a search answered this address in this conversation. */
    fun searched(sessionId: Long, address: String): Boolean =
        address.trim() in recorded(sessionId)

    /**
     * Kept carries the key and the content type the picture was stored as; Refused carries a
     * sentence for the model.
     */
    sealed interface Fetched {
        class Kept(val key: String, val contentType: String) : Fetched
        class Refused(val why: String) : Fetched
    }

    /**
     * Fetch [address] into this session under the key a later view call looks at it under. The same
     * address fetches once. An address this conversation's search answered is followed where the web
     * redirects; one of the model's own choosing is screened by the HTTP capability, which also
     * decides whether redirects are followed for it.
     */
    fun fetch(address: String, sessionId: Long, agentMayFetch: Boolean): Fetched {
        val at = address.trim()
        if (!isAddress(at)) return Fetched.Refused("\"$at\" is not an http or https address.")
        val key = keyFor(at)
        // A key already held with a content type counts as fetched, so the same address is not
        // fetched twice; a held key with no type is fetched again.
        scratch.kindOf(sessionId, key)?.let { held ->
            held.contentType?.let { return Fetched.Kept(key, it) }
        }
        // Whether redirects are followed: always for a searched address, otherwise as the HTTP
        // capability decides for the model's own addresses.
        val follow = when {
            searched(sessionId, at) -> true
            !agentMayFetch ->
                return Fetched.Refused(
                    "\"$at\" is not an address a picture search answered in this conversation, and you hold no " +
                        "HTTP tool to fetch an address of your own with, so nothing was fetched. Look at a picture " +
                        "a search answered, or ask for the picture to be attached.",
                )
            // An address of the model's own choosing is screened before it is fetched.
            else -> http.mayFetch(at)?.let { return Fetched.Refused(it) } ?: http.followsForAgents()
        }
        // The smaller of the tuned picture limit and the most binary bytes the store takes.
        val most = minOf(tuning.get(Tunable.PICTURE_URL_MB) * MEGABYTE, scratch.mostBinaryBytes())
        // For example, a tuned limit of 5 gives 5 * 1048576 = 5242880 bytes, unless the store
        // takes fewer.
        val fetched = http.bytes(at, most, follow = follow)
        if (fetched is HttpCapability.Bytes.Refused) return Fetched.Refused("\"$at\" was not fetched: ${fetched.why}")
        // Bytes is either Refused or Fetched, so after the check above this cast holds.
        fetched as HttpCapability.Bytes.Fetched
        // Error statuses are checked before redirects, so any 4xx or 5xx is refused as absent.
        if (fetched.status >= 400)
            return Fetched.Refused("\"$at\" answered ${fetched.status}, so there is no picture there to look at.")
        // A redirect that reaches here was not followed, and is refused rather than read as no picture.
        if (fetched.status in 300..399)
            return Fetched.Refused(
                "\"$at\" answered ${fetched.status}, a redirect, which is not followed for an address of your own " +
                    "under this installation's HTTP allow list; ask for the address it points to instead.",
            )
        // Only a picture type that is shown is kept; a web page or other bytes are refused.
        val type = fetched.contentType?.takeIf { it in StoredTypes.SHOWN_PICTURES || it == SVG }
            ?: return Fetched.Refused(
                "\"$at\" is ${fetched.contentType?.let { if (it == "text/html") "a web page" else it } ?: "bytes that are no picture this reads"}, " +
                    "not a picture, so nothing was kept. A picture search's url is the picture itself; the page it " +
                    "came from is not.",
            )
        // Kept as a base64 JSON string, marked binary.
        val written = scratch.put(
            sessionId, key, mapper.writeValueAsString(Base64.getEncoder().encodeToString(fetched.bytes)),
            StoredKind(type, true),
        )
        // A non-null answer from put is the reason the store refused the bytes.
        if (written != null) return Fetched.Refused("The picture at \"$at\" could not be kept: $written.")
        return Fetched.Kept(key, type)
    }

    /** The addresses this conversation searched, in the order they were recorded. */
    private fun recorded(sessionId: Long): List<String> =
        scratch.get(sessionId, RECORD)
            ?.let { runCatching { mapper.readTree(it) }.getOrNull() }
            ?.takeIf { it.isArray }?.values()
            ?.mapNotNull { it.takeIf(JsonNode::isTextual)?.stringValue() }
            ?: emptyList()

    /**
     * These members need no instance, so they can be called where no bean is at hand.
     */
    companion object {
        /** The reserved scratch key the searched addresses are held under. */
        const val RECORD = "web.searchedPictures"

        /** The most addresses one conversation remembers; the oldest drop off first. */
        private const val MOST_RECORDED = 500

        private const val MEGABYTE = 1024L * 1024
        private const val SVG = "image/svg+xml"

        // Null or blank text is no address; the scheme is matched without regard to case.
        fun isAddress(text: String?): Boolean {
            val at = text?.trim() ?: return false
            return at.startsWith("http://", ignoreCase = true) || at.startsWith("https://", ignoreCase = true)
        }

        /**
         * The key an address's bytes are kept under: the first eight bytes of its SHA-256 in hex, so
         * one address is always the same key.
         */
        fun keyFor(url: String): String {
            // The address is hashed as given, so callers trim it first; toByteArray uses UTF-8.
            // Eight bytes give sixteen hex characters.
            val digest = MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
            return "picture.web." + HexFormat.of().formatHex(digest, 0, 8)
        }

        /** The correction for an address passed where a key was asked for. */
        fun notAKey(address: String): String =
            "\"${address.trim()}\" is an address, not a key: this session keeps files under keys a tool " +
                "answered. To bring a picture at an address in, pass it to ${AgentTools.VIEW_TOOL.name} as url, " +
                "which shows it to you and answers the key it is kept under; any other file at an address comes " +
                "in through http_download, where you hold it."

        /** The answer for a key nothing is kept under: [notAKey] for an address, [plain] otherwise. */
        fun nothingUnder(key: String, plain: String = "Nothing in this session is kept under \"$key\".") =
            if (isAddress(key)) notAKey(key) else plain
    }
}
