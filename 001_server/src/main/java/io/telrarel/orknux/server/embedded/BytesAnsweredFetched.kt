/*
 * Wraps a ProxyRouter as a plain function from HttpRequest to HttpRequest, so callers can apply
 * authorization as a transform.
 */
package io.telrarel.orknux.server.embedded

import io.telrarel.orknux.connector.proxy.ProxyRouter
import java.net.http.HttpRequest

/** Authorizes a request through the [ProxyRouter]. */
internal class BytesAnsweredFetched(private val receiver: ProxyRouter) : (HttpRequest) -> HttpRequest {
    /**
     * The result is exactly what the router's authorized returns for this request.
     */
    override fun invoke(request: HttpRequest): HttpRequest = receiver.authorized(request)
}
