package io.telrarel.orknux.server.obj

import io.telrarel.orknux.server.graphql.Refusal

/** An object that is still used elsewhere cannot be deleted. */
class ObjectInUseException(val name: String, val users: List<String>) :
    RuntimeException("$name is used by ${users.joinToString(", ")}, so it cannot be deleted"), Refusal {

    /**
     * Exposed as error arguments so a client can list the users without parsing the message.
     */
    override val arguments: Map<String, Any>
        get() = mapOf("name" to name, "users" to users)
}
