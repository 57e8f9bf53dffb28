/*
 * Refusal for a token id that is absent; its arguments carry that id.
 */
package io.telrarel.orknux.server.user

import io.telrarel.orknux.server.graphql.Refusal

class TokenNotFoundException(val id: Long) :
  RuntimeException("No token with id $id"),
  Refusal {
  override val arguments: Map<String, Long>
    get() = mapOf("id" to id)
}
