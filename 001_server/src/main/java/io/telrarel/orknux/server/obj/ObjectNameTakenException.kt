package io.telrarel.orknux.server.obj

import io.telrarel.orknux.server.graphql.Refusal

/** Two objects in one workspace cannot share a name. */
class ObjectNameTakenException(val name: String) :
    RuntimeException("This workspace already has an object called $name"), Refusal {

    /**
     * The conflicting name travels as an error argument alongside the message.
     */
    override val arguments: Map<String, String>
        get() = mapOf("name" to name)
}
