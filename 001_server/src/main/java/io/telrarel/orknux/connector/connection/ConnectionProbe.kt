package io.telrarel.orknux.connector.connection

import io.telrarel.orknux.connector.proxy.ProxyRouter
import java.net.InetAddress
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import org.springframework.stereotype.Component

/**
 * Says whether an outbound address may be reached, and reaches one to check a connection. An
 * installation reaches its own network (services on this machine and the local network are what
 * connections are mostly for), but never an address that names no single machine (0.0.0.0,
 * multicast) nor a link-local one, where cloud hosts answer with their instance's credentials.
 */
@Component
class ConnectionProbe(
    private val router: ProxyRouter,
) {

    /** Why [url] may not be reached, or null when it may. Every address its host resolves to must pass. */
    fun vet(url: String): String? {
        // A malformed address yields a reason instead of an exception, so vet answers only a
        // reason or null.
        val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return "it is not an address"
        if (uri.scheme?.lowercase() !in setOf("http", "https")) return "only http and https addresses are reached"
        val host = uri.host?.takeIf { it.isNotBlank() } ?: return "the address names no host"
        // Every resolved address is tested, so a name with one ordinary and one link-local record
        // is refused.
        val addresses = runCatching { InetAddress.getAllByName(host).toList() }.getOrNull()
            ?: return "the name does not resolve"
        val refused = addresses.firstOrNull { it.isAnyLocalAddress || it.isLinkLocalAddress || it.isMulticastAddress }
            ?: return null
        return "it leads to ${refused.hostAddress}, an address that is not reached"
    }

    /** Whether [url] answers, with the secret handed over as [authType] says; any answer below 400 counts. */
    fun check(url: String, authType: AuthType, secret: String?): CheckResult {
        // Vetting first means a refused address comes back FAILED without any request being sent.
        vet(url)?.let { return CheckResult(CheckOutcome.FAILED, "$url is not reached: $it") }
        val request = HttpRequest.newBuilder(URI(url.trim())).timeout(WAIT).GET()
        when (authType) {
            AuthType.NONE -> Unit
            // A null secret sends no Authorization header, whatever authType says.
            AuthType.BEARER -> secret?.let { request.header("Authorization", "Bearer $it") }
            AuthType.BASIC -> secret?.let {
                // The secret goes out as given, so for Basic it must already read user:password;
                // Kotlin's toByteArray encodes it as UTF-8.
                request.header("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(it.toByteArray()))
            }
        }
        // Any exception while sending, such as a timeout or a refused connection, becomes a FAILED
        // result and is never thrown.
        return runCatching { router.client().send(router.authorized(request.build()), HttpResponse.BodyHandlers.discarding()) }
            .fold(
                { answer ->
                    val status = answer.statusCode()
                    if (status < 400) CheckResult(CheckOutcome.CONNECTED, "$url answers ($status).")
                    else CheckResult(CheckOutcome.FAILED, "$url answers $status.")
                },
                { CheckResult(CheckOutcome.FAILED, "$url does not answer: ${it.message ?: it}") },
            )
    }

    private companion object {
        /**
         * A service that takes longer than 10 seconds to answer counts as not answering.
         */
        val WAIT: Duration = Duration.ofSeconds(10)
    }
}
