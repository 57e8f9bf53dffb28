/*
 * Refuses an agent check interval outside WATCHER_MIN_AGENT_CHECK_RANGE, and the message names
 * that range's first and last values as the choices.
 */
package io.telrarel.orknux.server.watcher

import io.telrarel.orknux.server.graphql.Refusal

/** Raised when a watcher's agent check interval is outside [WATCHER_MIN_AGENT_CHECK_RANGE]. */
class WatcherMinAgentCheckOutOfRangeException(val seconds: Int) :
  RuntimeException(
    "$seconds is not an interval a watcher's agent check can be held to. " +
      "Choose between ${WATCHER_MIN_AGENT_CHECK_RANGE.first} and ${WATCHER_MIN_AGENT_CHECK_RANGE.last}."
  ),
  Refusal {

  /**
   * Built anew on each read, holding the refused seconds under the key "seconds".
   */
  override val arguments: Map<String, Int>
    get() = mapOf("seconds" to seconds)
}
