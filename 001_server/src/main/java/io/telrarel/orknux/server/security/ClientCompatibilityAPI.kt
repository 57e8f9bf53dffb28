/*
 * Answers a GET with whether a given client version works against this server's version, and
 * leaves the decision to ClientCompatibility.
 */
package io.telrarel.orknux.server.security

import org.springframework.beans.factory.annotation.Value
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

/** Answers a client version check against this server's version. */
@RestController
class ClientCompatibilityAPI(
    @Value("\${orknux.version:unknown}") private val version: String,
) {
    /**
     * The client parameter is optional: if it is absent or blank, refusal returns null and the
     * answer says compatible.
     */
    @GetMapping("/api/client/compatibility")
    fun compatibility(@RequestParam(required = false) client: String?): CompatibilityAnswer {
        // If orknux.version is unset, the version reads "unknown", which has no readable major, so
        // every client is reported compatible.
        val refusal = ClientCompatibility.refusal(version, client)
        // compatible is true exactly when refusal is null, so compatible and reason always agree.
        return CompatibilityAnswer(
            product = "orknux",
            server = version,
            serverMajor = ClientCompatibility.majorOf(version),
            compatible = refusal == null,
            reason = refusal,
        )
    }
}
