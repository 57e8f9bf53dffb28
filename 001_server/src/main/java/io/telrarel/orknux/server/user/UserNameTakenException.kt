/*
 * Refuses a username already in use, passing that name as its only argument.
 */
package io.telrarel.orknux.server.user

import io.telrarel.orknux.server.graphql.Refusal

class UserNameTakenException(val username: String) :
    RuntimeException("A user named \"$username\" already exists"),
    Refusal {
    override val arguments = mapOf("username" to username)
}
