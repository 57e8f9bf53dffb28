package io.telrarel.orknux.server.usage

import java.util.Comparator
import kotlin.comparisons.compareValues

/** Orders rows by their fifth column, largest first. */
class UsagePersonSessionsLambdaSortedByDescending : Comparator<Array<Any?>> {
  /**
   * Throws when the fifth column is null or not a Number; fractions are truncated before
   * comparing.
   */
  override fun compare(a: Array<Any?>, b: Array<Any?>): Int = compareValues((b[4] as Number).toLong(), (a[4] as Number).toLong())
}
