/*
 * Exists only when the auth-method property is OIDC or GITHUB; with the LDAP default it is absent.
 * A single request factory is shared by every RestTemplate and RestClient it returns. Each call
 * returns a new client. Both kinds of client decode OAuth 2.0 error bodies on non-2xx responses.
 */
package io.telrarel.orknux.server.security

import io.telrarel.orknux.connector.proxy.ProxyRouter
import java.time.Duration
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression
import org.springframework.http.client.ClientHttpRequestFactory
import org.springframework.http.client.JdkClientHttpRequestFactory
import org.springframework.http.converter.FormHttpMessageConverter
import org.springframework.security.oauth2.client.http.OAuth2ErrorResponseErrorHandler
import org.springframework.security.oauth2.core.http.converter.OAuth2AccessTokenResponseHttpMessageConverter
import org.springframework.stereotype.Component
import org.springframework.web.client.RestClient
import org.springframework.web.client.RestOperations
import org.springframework.web.client.RestTemplate

/**
 * HTTP transport used by the OIDC and GitHub login flows, routed through the outbound proxy
 * and given finite connect and read timeouts.
 */
@Component
@ConditionalOnExpression("'\${orknux.security.auth-method:LDAP}' == 'OIDC' or '\${orknux.security.auth-method:LDAP}' == 'GITHUB'")
class OidcTransport(proxies: ProxyRouter) {

    /**
     * Built once per bean. The 10 s connect limit sits on the underlying HTTP client and the 20 s
     * read limit on the factory.
     */
    private val factory: ClientHttpRequestFactory = JdkClientHttpRequestFactory(
        proxies.builder().connectTimeout(CONNECT_TIMEOUT).build()
    ).apply { setReadTimeout(READ_TIMEOUT) }

    fun restOperations(): RestOperations = RestTemplate().apply {
        setRequestFactory(factory)
        // Parses OAuth 2.0 error responses on non-2xx status.
        errorHandler = OAuth2ErrorResponseErrorHandler()
    }

    fun restClient(): RestClient = RestClient.builder()
        .requestFactory(factory)
        .messageConverters {
            // Clearing the defaults leaves only form encoding for token requests and
            // token-response parsing, so other body types have no converter.
            it.clear()
            it.add(FormHttpMessageConverter())
            it.add(OAuth2AccessTokenResponseHttpMessageConverter())
        }
        .defaultStatusHandler(OAuth2ErrorResponseErrorHandler())
        .build()

    private companion object {
        val CONNECT_TIMEOUT: Duration = Duration.ofSeconds(10)
        val READ_TIMEOUT: Duration = Duration.ofSeconds(20)
    }
}
