package io.telrarel.orknux.server.diagram

import io.telrarel.orknux.server.graphql.Refusal

/**
 * A drawing the sender wrote is refused whole, naming why.
 */
class DiagramDocumentInvalidException(val why: String) : RuntimeException("The diagram cannot be saved: $why"), Refusal {

  /**
   * The reason goes out as the single argument "why".
   */
  override val arguments: Map<String, String>
    get() = mapOf("why" to why)
}
