package io.telrarel.orknux.server.watcher

import io.telrarel.orknux.server.graphql.Refusal

/** Raised when a backoff for the agent's looks is refused; [reason] says why. */
class WatcherLookBackoffInvalidException(
  val backoff: LookBackoff,
  val reason: String,
) : RuntimeException("That is not a backoff for the agent's looks: $reason."), Refusal {

  /**
   * All three backoff fields go out, not just the failing one, since [reason] may concern how they
   * relate to each other.
   */
  override val arguments: Map<String, Any>
    get() =
      mapOf(
        "initialSeconds" to backoff.initialSeconds,
        "multiplier" to backoff.multiplier,
        "maxSeconds" to backoff.maxSeconds,
      )
}
