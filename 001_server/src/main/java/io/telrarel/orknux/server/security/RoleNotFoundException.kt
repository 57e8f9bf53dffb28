package io.telrarel.orknux.server.security

import io.telrarel.orknux.server.graphql.Refusal

/** No role with the given id. */
class RoleNotFoundException(val id: Long) : RuntimeException("No role with id $id"), Refusal {
  /**
   * Gives the refusal the missing id as an argument, kept a Long and keyed "id".
   */
  override val arguments: Map<String, Long>
    get() = mapOf("id" to id)
}
