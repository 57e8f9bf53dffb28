/*
 * Serves the pairing POST as plain REST. The caller's remote address is checked against the
 * sign-in throttle before anything else. The JSON body's code, client and name then go to
 * ClientPairings.pair. On success the throttle is told, and the credential and username are
 * returned. A ClientPairingCodeInvalidException is counted as a failure for that address and
 * answered with 400.
 */
package io.telrarel.orknux.server.client

import io.telrarel.orknux.server.security.SignInThrottle
import io.telrarel.orknux.server.security.TooManySignInAttempts
import jakarta.servlet.http.HttpServletRequest
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RestController
import tools.jackson.databind.JsonNode

/**
 * The hand-over: a client presents the pairing code and gets its
 * credential back once. An address that keeps failing is throttled.
 */
@RestController
class ClientPairRestAPI(
    private val pairings: ClientPairings,
    private val throttle: SignInThrottle,
) {

    @PostMapping(PAIR_PATH)
    fun pair(
        @RequestBody body: JsonNode,
        request: HttpServletRequest,
    ): ResponseEntity<Any> {
        // Any request whose remote address is null shares the single throttle key "unknown".
        val address = request.remoteAddr ?: "unknown"
        try {
            // The check comes before the body is read, so a throttled address gets 429 without its
            // code being tried at all.
            throttle.check(throttleName, address)
        } catch (slowed: TooManySignInAttempts) {
            return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS)
                .body(mapOf("error" to slowed.reason))
        }
        return try {
            // A missing code is passed as an empty string, while a missing client or name is
            // passed as null.
            val approved = pairings.pair(
                code = body.path("code").asString(""),
                client = body.path("client").stringValue(null),
                name = body.path("name").stringValue(null),
            )
            throttle.succeeded(throttleName, address)
            ResponseEntity.ok(mapOf("credential" to approved.credential, "user" to approved.username))
        } catch (refused: ClientPairingCodeInvalidException) {
            // Only an invalid code counts against the address; any other exception from pair
            // propagates without reaching the throttle.
            throttle.failed(throttleName, address)
            ResponseEntity.badRequest().body(
                mapOf("error" to refused.message, "code" to "ClientPairingCodeInvalid"),
            )
        }
    }

    companion object {
        const val PAIR_PATH = "/api/clients/pair"
        /**
         * Passed with the address on every throttle call, so this endpoint's counts are kept under
         * their own name.
         */
        private const val throttleName = "client pairing"
    }
}
