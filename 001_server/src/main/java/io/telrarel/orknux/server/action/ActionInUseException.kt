package io.telrarel.orknux.server.action

import io.telrarel.orknux.server.graphql.Refusal

/** Refuses removing an action that workflows still run; [users] names them. */
class ActionInUseException(val name: String, val users: List<String>) :
    RuntimeException("$name is used by ${users.joinToString(", ")}"), Refusal {
    /**
     * The users go out as a list, not as the joined text in the message.
     */
    override val arguments: Map<String, Any> get() = mapOf("name" to name, "users" to users)
}
