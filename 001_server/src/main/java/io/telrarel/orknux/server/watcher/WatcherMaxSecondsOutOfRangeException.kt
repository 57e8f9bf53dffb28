package io.telrarel.orknux.server.watcher

import io.telrarel.orknux.server.graphql.Refusal

/** Raised when a watcher is to be allowed to run for a length outside [WATCHER_MAX_SECONDS_RANGE]. */
class WatcherMaxSecondsOutOfRangeException(val seconds: Int) :
  RuntimeException(
    "$seconds is not a length of time a watcher can be allowed to run for. " +
      "Choose between ${WATCHER_MAX_SECONDS_RANGE.first} and ${WATCHER_MAX_SECONDS_RANGE.last}."
  ),
  Refusal {

  /**
   * Carries the rejected length in seconds; the allowed bounds appear only in the message, drawn
   * from WATCHER_MAX_SECONDS_RANGE.
   */
  override val arguments: Map<String, Int>
    get() = mapOf("seconds" to seconds)
}
