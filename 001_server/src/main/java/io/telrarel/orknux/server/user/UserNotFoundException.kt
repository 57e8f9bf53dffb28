/*
 * Refuses a user id that matches no user, exposing the id.
 */
package io.telrarel.orknux.server.user

import io.telrarel.orknux.server.graphql.Refusal

class UserNotFoundException(val id: Long) : RuntimeException("No user with id $id"), Refusal {
    override val arguments = mapOf("id" to id)
}
