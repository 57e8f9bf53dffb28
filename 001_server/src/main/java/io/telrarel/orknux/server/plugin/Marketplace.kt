package io.telrarel.orknux.server.plugin

import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service
import tools.jackson.databind.ObjectMapper

/**
 * The client of the plugin marketplace at `orknux.marketplace.url`: the integrations it recommends
 * and their tags and icons, the releases of the plugins it offers, and their files, each checked
 * against the SHA-256 the marketplace publishes for it.
 */
@Service
class Marketplace(
    @Value("\${orknux.marketplace.url:}") url: String,
    private val mapper: ObjectMapper,
    private val tuning: Tuning,
) {
    private val log = LoggerFactory.getLogger(javaClass)
    /**
     * Trailing slashes go because every path starts with one; a blank url leaves this empty, which
     * means no marketplace.
     */
    private val base = url.trim().trimEnd('/')
    private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NORMAL).build()
    /**
     * Keyed by integration key and theme, e.g. "slack|true". Each entry holds its expiry and the
     * icon, which may be null.
     */
    private val icons = ConcurrentHashMap<String, Pair<Instant, Icon?>>()

    /** An icon as the marketplace serves it. */
    class Icon(val type: String, val bytes: ByteArray)

    /** A plugin file fetched from the marketplace, its digest checked. */
    class Download(val filename: String, val bytes: ByteArray)

    /**
     * False when the url is blank. Then icons are null, and releases and download refuse.
     */
    val configured: Boolean get() = base.isNotEmpty()

    /** A page of recommendations for the [context] (server version, connection types, language); null when the marketplace does not answer. */
    fun integrations(context: Map<String, Any?>, search: String?, tag: String?, after: String?, sort: String?, ascending: Boolean?): OfferedIntegrationPage? =
        runCatching {
            // Absent values are dropped, and the context travels as one JSON-encoded parameter.
            // Since context is never null, the query is never a bare "?".
            val query = mapOf("search" to search, "tag" to tag, "after" to after, "sort" to sort, "ascending" to ascending?.toString(), "context" to mapper.writeValueAsString(context))
            mapper.readValue(text("/integrations${query(query)}"), OfferedIntegrationPage::class.java)
        }.onFailure { log.info("The marketplace gave no recommendations: {}", it.message) }.getOrNull()

    fun integrationTags(): List<OfferedIntegrationTag>? = runCatching {
        mapper.readValue(text("/integrations/tags"), Array<OfferedIntegrationTag>::class.java).toList()
    }.onFailure { log.info("The marketplace gave no tags: {}", it.message) }.getOrNull()

    /** The icon of an integration, kept for `marketplace.icon.hours`; null when it has none or the marketplace does not answer. */
    fun icon(key: String, dark: Boolean): Icon? {
        if (!configured) return null
        val id = "$key|$dark"
        // An expired entry falls through and is fetched again.
        icons[id]?.takeIf { it.first.isAfter(Instant.now()) }?.let { return it.second }
        val icon = runCatching {
            val answer = get("/integrations/${segment(key)}/icon${if (dark) "?dark=true" else ""}")
            if (answer.statusCode() != 200) null
            else Icon(answer.headers().firstValue("Content-Type").orElse("application/octet-stream"), answer.body())
        }.getOrNull()
        // A missing icon or a failed fetch is kept as null for the same hours, so an unanswering
        // marketplace is not asked on every page.
        icons[id] = Instant.now().plus(Duration.ofHours(tuning[Tunable.MARKETPLACE_ICON_HOURS].toLong())) to icon
        return icon
    }

    /** The releases of the plugin [key], newest first as the marketplace lists them. */
    fun releases(key: String): List<MarketplaceRelease> {
        if (!configured) throw MarketplaceUnreachableException("no marketplace is configured")
        // Transport failures and timeouts become MarketplaceUnreachableException, like any answer
        // other than 200 or 404.
        val answer = runCatching { get("/plugins/${segment(key)}/releases") }.getOrElse { throw MarketplaceUnreachableException(it.message ?: "it did not answer") }
        if (answer.statusCode() == 404) throw MarketplaceOfferingUnknownException(key, null)
        if (answer.statusCode() != 200) throw MarketplaceUnreachableException("it answered ${answer.statusCode()}")
        return mapper.readValue(answer.body(), Array<MarketplaceRelease>::class.java).toList()
    }

    /** The file of [release] of the plugin [key]; refused when what arrives is not what the marketplace published. */
    fun download(key: String, release: MarketplaceRelease): Download {
        if (!release.available) throw PluginReleaseGoneException(key, release.version)
        val answer = runCatching { get("/plugins/${segment(key)}/${segment(release.version)}") }
            .getOrElse { throw MarketplaceUnreachableException(it.message ?: "it did not answer") }
        when (answer.statusCode()) {
            200 -> Unit
            404 -> throw MarketplaceOfferingUnknownException(key, release.version)
            410 -> throw PluginReleaseGoneException(key, release.version)
            else -> throw MarketplaceUnreachableException("it answered ${answer.statusCode()}")
        }
        // Lower-case hex, 64 characters. It is compared ignoring case with the published digest,
        // with or without its "sha256:" prefix.
        val held = MessageDigest.getInstance("SHA-256").digest(answer.body()).joinToString("") { "%02x".format(it) }
        if (!held.equals(release.digest.removePrefix("sha256:"), ignoreCase = true)) throw PluginDigestMismatchException(key, release.digest, held)
        // Only a quoted filename is taken. An unquoted or absent one falls back to "<key>.js", so
        // install reads it as JavaScript.
        val filename = answer.headers().firstValue("Content-Disposition").orElse("")
            .substringAfter("filename=\"", "").substringBefore('"').ifEmpty { "$key.js" }
        return Download(filename, answer.body())
    }

    private fun text(path: String): String {
        val answer = get(path)
        if (answer.statusCode() != 200) throw MarketplaceUnreachableException("it answered ${answer.statusCode()}")
        return String(answer.body(), Charsets.UTF_8)
    }

    private fun get(path: String): HttpResponse<ByteArray> =
        http.send(HttpRequest.newBuilder(URI.create(base + path)).timeout(Duration.ofSeconds(30)).GET().build(), HttpResponse.BodyHandlers.ofByteArray())

    /**
     * E.g. search "a b" and tag null give "?search=a+b".
     */
    private fun query(values: Map<String, String?>): String =
        values.filterValues { it != null }.entries.joinToString("&", prefix = "?") { (k, v) -> "$k=${URLEncoder.encode(v, Charsets.UTF_8)}" }

    /**
     * URLEncoder writes a space as "+", which a path reads as a plus, hence %20. A "/" becomes
     * %2F, so a key stays one segment.
     */
    private fun segment(value: String): String = URLEncoder.encode(value, Charsets.UTF_8).replace("+", "%20")
}
