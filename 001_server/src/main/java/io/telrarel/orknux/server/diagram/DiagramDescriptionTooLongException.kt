/*
 * Refuses a diagram description over its limit, exposing the actual length and the limit as named
 * arguments.
 */
package io.telrarel.orknux.server.diagram

import io.telrarel.orknux.server.graphql.Refusal

class DiagramDescriptionTooLongException(val length: Int, val most: Int) :
  RuntimeException("A diagram's description may be $most characters at most, and this one is $length"), Refusal {

  /**
   * A 2100-character description against a limit of 2000 gives length 2100 and most 2000.
   */
  override val arguments: Map<String, Int>
    get() = mapOf("length" to length, "most" to most)
}
