package io.telrarel.orknux.server.usage

import java.util.Comparator
import kotlin.comparisons.compareValues

/** Falls back to the ids' natural order when [thisThenBy] ties. */
class UsagePersonSessionsThenBy(private val thisThenBy: Comparator<in Long>) : Comparator<Long> {
  /**
   * Ties on the primary order fall back to ascending id, so equal keys still sort
   * deterministically.
   */
  override fun compare(a: Long, b: Long): Int {
    val previousCompare = thisThenBy.compare(a, b)
    return if (previousCompare != 0) previousCompare else compareValues(a, b) }
}
