package io.telrarel.orknux.server.action

import io.telrarel.orknux.server.graphql.Refusal

/** A script can't have two imports sharing one name. */
class ImportNameTakenException(val name: String) :
    RuntimeException("This already imports something called \"$name\""), Refusal {
    /**
     * The refused name goes back to the caller, so the message can name the clashing import.
     */
    override val arguments: Map<String, String>
        get() = mapOf("name" to name)
}
