package io.telrarel.orknux.connector.proxy

import java.net.ProxySelector
import java.net.http.HttpClient
import java.net.http.HttpRequest
import org.springframework.stereotype.Component

/**
 * How the server's outbound HTTP leaves the machine: through the proxy the JVM is told of
 * (`https.proxyHost`, `http.proxyHost`, `http.nonProxyHosts`), trusting what [OutboundTrust]
 * trusts.
 */
@Component
class ProxyRouter(private val trust: OutboundTrust) {

    /** A client builder already routed and trusting; callers add their own timeouts. */
    fun builder(): HttpClient.Builder = HttpClient.newBuilder()
        .proxy(ProxySelector.getDefault() ?: HttpClient.Builder.NO_PROXY)
        .sslContext(trust.sslContext())

    /** A client built from [builder] as it stands. */
    fun client(): HttpClient = builder().build()

    /** [request] as it goes out; the JVM's proxy needs no credentials added here. */
    fun authorized(request: HttpRequest): HttpRequest = request
}
