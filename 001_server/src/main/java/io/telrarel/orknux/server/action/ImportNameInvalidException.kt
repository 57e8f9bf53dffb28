package io.telrarel.orknux.server.action

import io.telrarel.orknux.server.graphql.Refusal

/** A name an import cannot be called by. */
class ImportNameInvalidException(val name: String) :
    RuntimeException("\"$name\" is not a name an import can be called by"), Refusal {

    /**
     * The refused name goes out as the "name" argument and is quoted in the message as it stands.
     */
    override val arguments: Map<String, String>
        get() = mapOf("name" to name)
}
