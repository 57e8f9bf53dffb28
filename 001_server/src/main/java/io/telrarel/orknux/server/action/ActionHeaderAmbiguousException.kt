package io.telrarel.orknux.server.action

import io.telrarel.orknux.server.graphql.Refusal

/** A header was given both a value and a variable to read. */
class ActionHeaderAmbiguousException(val name: String) :
    RuntimeException(
        "The header \"$name\" was given both a value and a variable to read. It is one or the other."
    ),
    Refusal {

    /**
     * The only argument is the header name, keyed "name". A new map is built on each read.
     */
    override val arguments: Map<String, String> get() = mapOf("name" to name)
}
