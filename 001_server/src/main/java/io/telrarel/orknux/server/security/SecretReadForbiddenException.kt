package io.telrarel.orknux.server.security

import io.telrarel.orknux.server.graphql.Refusal

/**
 * Reading the secrets of [name] without a role that reads secrets there or administers it. Using a credential never needs this, only
 * reading one does.
 */
class SecretReadForbiddenException(val name: String) : RuntimeException(
  "Reading the secrets of $name needs a role that reads secrets there, or one that administers it. Using them - in a connection, a function, an agent - does not.",
), Refusal {
  /**
   * Gives the refusal the name whose secrets were asked for, keyed "name", so the error reports
   * where reading was refused.
   */
  override val arguments: Map<String, String>
    get() = mapOf("name" to name)
}
