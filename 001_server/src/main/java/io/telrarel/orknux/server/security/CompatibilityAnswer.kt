/*
 * The JSON body returned by the client compatibility endpoint.
 */
package io.telrarel.orknux.server.security

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * serverMajor is null when the server version has no readable major, and reason is null whenever
 * compatible is true.
 */
data class CompatibilityAnswer(
    @JsonProperty("product") val product: String,
    @JsonProperty("server") val server: String,
    @JsonProperty("serverMajor") val serverMajor: Int?,
    @JsonProperty("compatible") val compatible: Boolean,
    @JsonProperty("reason") val reason: String?,
)
