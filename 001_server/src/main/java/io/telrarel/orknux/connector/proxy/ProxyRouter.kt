// PLACEHOLDER until issue 4 merges
package io.telrarel.orknux.connector.proxy

import java.net.http.HttpClient
import java.net.http.HttpRequest
import org.springframework.stereotype.Component

/** Builds the HttpClient outbound calls go through. */
@Component
class ProxyRouter {
    private val client: HttpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()

    fun client(): HttpClient = client

    fun builder(): HttpClient.Builder = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)

    fun authorized(request: HttpRequest): HttpRequest = request
}
