/*
 * Refuses a watcher interval outside WATCHER_MIN_INTERVAL_RANGE, and the message quotes that
 * range's first and last values as the choices.
 */
package io.telrarel.orknux.server.watcher

import io.telrarel.orknux.server.graphql.Refusal

/** Raised when a watcher's interval is outside [WATCHER_MIN_INTERVAL_RANGE]. */
class WatcherMinIntervalOutOfRangeException(val seconds: Int) :
  RuntimeException(
    "$seconds is not an interval a watcher can be held to. " +
      "Choose between ${WATCHER_MIN_INTERVAL_RANGE.first} and ${WATCHER_MIN_INTERVAL_RANGE.last}."
  ),
  Refusal {

  /**
   * Built anew on each read, holding the refused seconds under "seconds".
   */
  override val arguments: Map<String, Int>
    get() = mapOf("seconds" to seconds)
}
