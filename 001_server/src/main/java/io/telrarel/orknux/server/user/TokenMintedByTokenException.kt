/*
 * Refuses making an access token while signed in by another token; carries no arguments.
 */
package io.telrarel.orknux.server.user

import io.telrarel.orknux.server.graphql.Refusal

class TokenMintedByTokenException :
  RuntimeException("A new access token is made from a signed-in session, not with another token"),
  Refusal {
  override val arguments: Map<String, Any>
    get() = emptyMap()
}
