package io.telrarel.orknux.server.usage

import java.util.Comparator
import kotlin.comparisons.compareValues

/** Orders people by total tokens (input + output), largest first. */
internal class PeopleSortedByDescending : Comparator<UsageReportAPI.PersonTotal> {
  /**
   * Arguments are swapped, giving descending order; cached input is left out of the sum.
   */
  override fun compare(a: UsageReportAPI.PersonTotal, b: UsageReportAPI.PersonTotal): Int = compareValues(b.input + b.output, a.input + a.output)
}
