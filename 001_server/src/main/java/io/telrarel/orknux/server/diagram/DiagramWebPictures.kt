package io.telrarel.orknux.server.diagram

import io.telrarel.orknux.connector.proxy.ProxyRouter
import io.telrarel.orknux.server.attachment.InstallationSettings
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Component
import java.net.InetAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Fetches the diagram web pictures on the server and gives their content to the browser. When a
 * proxy is configured, the fetch goes through it. There is no cache storage: the fetched content is
 * held only for a short time, so that the server does not call the same address over and over again.
 */
@Component
class DiagramWebPictures(
    proxies: ProxyRouter,
    private val settings: InstallationSettings,
) {
    private val log = LoggerFactory.getLogger(javaClass)
    /**
     * Redirects are never followed, since the host check below covers only the first host; a
     * redirect answer is not 200 and gives null.
     */
    private val http: HttpClient = proxies.builder()
        .connectTimeout(WAIT)
        .followRedirects(HttpClient.Redirect.NEVER)
        .build()
    private val held = ConcurrentHashMap<String, Held>()

    /** @return the web picture content in the form of a data address, or null when it is not fetched. */
    fun data(address: String): String? {
        // The setting is part of the key, so a change to it is not answered with a result fetched
        // under the other rule.
        val internal = settings.diagramPicturesInternal()
        val key = "$internal $address"
        held[key]
            ?.let { if (System.currentTimeMillis() - it.at < KEEP_MILLIS) return it.data }
        val fetched = runCatching { fetch(address, internal) }
            .onFailure { log.debug("Diagram picture {} not fetched: {}", address, it.message) }
            .getOrNull()
        // The whole map is dropped once past 200 entries, which keeps memory bounded without
        // tracking age per entry.
        if (held.size > MOST_HELD) held.clear()
        held[key] = Held(fetched, System.currentTimeMillis())
        return fetched
    }

    private fun fetch(
        address: String,
        internal: Boolean,
    ): String? {
        val uri = URI(address)
        // Only http and https are fetched; a missing scheme gives null and so fails the check.
        if (uri.scheme?.lowercase(Locale.ROOT) !in setOf("http", "https")) return null
        val host = uri.host?.takeIf(String::isNotBlank) ?: return null
        if (!isPublicHost(host, internal)) return null
        val request = HttpRequest.newBuilder(uri)
            .timeout(WAIT)
            .header("Accept", TYPES.joinToString(", "))
            .GET()
            .build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofInputStream())
        return response.body()
            .use { body ->
                if (response.statusCode() != 200) return null
                val type = response.headers().firstValue("Content-Type").orElse("")
                    .substringBefore(';').trim().lowercase(Locale.ROOT)
                if (type !in TYPES) return null
                // One byte more than the limit is read, so a body of exactly 5 MiB passes and a
                // longer one is refused without reading all of it.
                val bytes = body.readNBytes(MOST_BYTES + 1)
                if (bytes.size > MOST_BYTES) return null
                DiagramPictureData.of(type, bytes)
            }
    }

    private fun isPublicHost(
        host: String,
        internal: Boolean,
    ): Boolean {
        // A name that does not resolve counts as not public.
        val addresses = runCatching { InetAddress.getAllByName(host).toList() }
            .getOrDefault(emptyList())
        // Every resolved address must pass; one refused address refuses the host.
        return addresses.isNotEmpty() &&
            addresses.none { address ->
                address.isLinkLocalAddress ||
                    address.isAnyLocalAddress ||
                    address.isMulticastAddress ||
                    (!internal && (address.isLoopbackAddress || address.isSiteLocalAddress || isUniqueLocal(address)))
            }
    }

    /** Not-global IPv6 address: fc00::/7 is the counter part of the IPv4 local addresses. */
    private fun isUniqueLocal(address: InetAddress): Boolean =
        address.address.size == 16 && (address.address[0].toInt() and 0xFE) == 0xFC

    private class Held(
        val data: String?,
        val at: Long,
    )

    private companion object {
        val WAIT: Duration = Duration.ofSeconds(5)
        val TYPES = listOf("image/png", "image/jpeg", "image/gif", "image/webp")
        const val MOST_BYTES = 5 * 1024 * 1024
        /**
         * Ten minutes.
         */
        const val KEEP_MILLIS = 10 * 60 * 1000L
        const val MOST_HELD = 200
    }
}
