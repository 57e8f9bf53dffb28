/*
 * Refuses edits to a user the identity provider manages, naming that user in both the message and
 * its arguments.
 */
package io.telrarel.orknux.server.user

import io.telrarel.orknux.server.graphql.Refusal

class UserExternallyManagedException(val username: String) :
    RuntimeException(
        "\"$username\" comes from the identity provider and cannot be edited here. " +
            "What the provider says about them overwrites this at their next sign-in.",
    ),
    Refusal {
    override val arguments = mapOf("username" to username)
}
