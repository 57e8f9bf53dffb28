package io.telrarel.orknux.server.action

import io.telrarel.orknux.server.graphql.Refusal

/** A header was given neither a value nor a variable. */
class ActionHeaderEmptyException(val name: String) :
    RuntimeException(
        "The header \"$name\" was given neither a value nor a variable. Remove the row instead if that is what you meant."
    ),
    Refusal {

    /**
     * The only argument is the header name, keyed "name". A new map is built on each read.
     */
    override val arguments: Map<String, String> get() = mapOf("name" to name)
}
