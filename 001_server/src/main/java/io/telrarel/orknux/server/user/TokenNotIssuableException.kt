/*
 * Refusal when an account from the identity provider asks for an access token; the username is
 * passed on in its arguments.
 */
package io.telrarel.orknux.server.user

import io.telrarel.orknux.server.graphql.Refusal

class TokenNotIssuableException(val username: String) :
  RuntimeException("\"$username\" signs in through the identity provider, so no access token can be made for them here"),
  Refusal {
  override val arguments: Map<String, String>
    get() = mapOf("username" to username)
}
