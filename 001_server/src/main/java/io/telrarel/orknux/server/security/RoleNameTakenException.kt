package io.telrarel.orknux.server.security

import io.telrarel.orknux.server.graphql.Refusal

/** A role with this name already exists, so this one can't take it. */
class RoleNameTakenException(val name: String) : RuntimeException("A role named \"$name\" already exists"), Refusal {
  /**
   * Gives the refusal the taken name as an argument, keyed "name", so the error reports which name
   * clashed.
   */
  override val arguments: Map<String, String>
    get() = mapOf("name" to name)
}
