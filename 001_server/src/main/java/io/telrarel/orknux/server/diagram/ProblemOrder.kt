package io.telrarel.orknux.server.diagram

import kotlin.comparisons.compareValues

/** Orders the problems a check reports with the errors before the rest. */
internal class ProblemOrder<T> : Comparator<DiagramCheck.Problem> {
  /**
   * Only errors come before the rest; problems of the same rank compare equal, so a stable sort
   * keeps the order the check reported them in.
   */
  override fun compare(a: DiagramCheck.Problem, b: DiagramCheck.Problem) =
    compareValues(if (a.kind.error) 0 else 1, if (b.kind.error) 0 else 1)
}
