package io.telrarel.orknux.server.diagram

import io.telrarel.orknux.server.graphql.Refusal

/** A diagram was changed since the editor opened it, so it has to be opened again before saving. */
class DiagramChangedException(val name: String) :
  RuntimeException("Diagram $name was changed since it was opened; open it again before saving"), Refusal {
  /**
   * The diagram's name, passed with the refusal so the message can name it.
   */
  override val arguments: Map<String, String> get() = mapOf("name" to name)
}
