package io.telrarel.orknux.server.security

import io.telrarel.orknux.server.graphql.Refusal

/** A built-in role keeps its name and stays. */
class RoleBuiltInException(val name: String) :
    RuntimeException("\"$name\" comes with the installation; it can be neither renamed nor removed"),
    Refusal {
    /**
     * The name goes out with the refusal for the client to show.
     */
    override val arguments: Map<String, String>
        get() = mapOf("name" to name)
}
