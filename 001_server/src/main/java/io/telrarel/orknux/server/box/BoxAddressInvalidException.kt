/*
 * Refusal for an address not usable to reach a box, quoting it in the message and exposing it as
 * address.
 */
package io.telrarel.orknux.server.box

import io.telrarel.orknux.server.graphql.Refusal

class BoxAddressInvalidException(val address: String) :
    RuntimeException(
        "\"$address\" is not an address a box can be reached at. " +
            "Give an http or https URL, such as http://sandbox.example:8080.",
    ),
    Refusal {
    override val arguments: Map<String, String> get() = mapOf("address" to address)
}
