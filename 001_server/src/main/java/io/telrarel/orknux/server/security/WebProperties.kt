package io.telrarel.orknux.server.security

import org.springframework.boot.context.properties.ConfigurationProperties

/**
 * Where the browser is allowed to come from, and where the server itself answers on the web.
 */
@ConfigurationProperties(prefix = "orknux.web")
data class WebProperties(
    val allowedOrigins: List<String> = listOf("http://localhost:5173"),
    val baseUrl: String = "http://localhost:5173",
    /** The Content-Security-Policy to send; empty by default. */
    val contentSecurityPolicy: String = "",
    /** `Secure` setting for the session cookie; `auto` by default. */
    val sessionCookieSecure: String = "auto",
)
