package io.telrarel.orknux.server.watcher

import io.telrarel.orknux.server.graphql.Refusal

/**
 * Raised when an agent is to be allowed a number of watchers outside
 * [WATCHER_MAX_PER_AGENT_RANGE].
 */
class WatcherMaxPerAgentOutOfRangeException(val count: Int) :
  RuntimeException(
    "$count is not a number of watchers an agent can be allowed. " +
      "Choose between ${WATCHER_MAX_PER_AGENT_RANGE.first} and ${WATCHER_MAX_PER_AGENT_RANGE.last}."
  ),
  Refusal {

  /**
   * The count is the rejected value, given back so the caller can see what was refused alongside
   * the allowed bounds.
   */
  override val arguments: Map<String, Int>
    get() = mapOf("count" to count)
}
