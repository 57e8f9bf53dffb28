package io.telrarel.orknux.server.security

import io.telrarel.orknux.server.graphql.Refusal

/**
 * An address that cannot serve as this installation's base; only an `http(s)` address is accepted.
 */
class InstallationAddressInvalidException(val url: String) :
    RuntimeException("$url is not an address this installation can be reached at. " +
            "Give an http or https address, such as https://orknux.example.com."),
    Refusal {
        /**
         * The rejected url is handed on as a refusal argument, so the error can quote it.
         */
        override val arguments: Map<String, String> get() = mapOf("url" to url)
    }
