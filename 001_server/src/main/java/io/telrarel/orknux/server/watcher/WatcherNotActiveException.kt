package io.telrarel.orknux.server.watcher

import io.telrarel.orknux.server.graphql.Refusal

/** Raised when a watcher that has already ended is acted on. */
class WatcherNotActiveException(val id: Long) :
  RuntimeException("Watcher #$id has already ended."), Refusal {

  /**
   * The id is the watcher that exists but has ended, distinct from a missing one.
   */
  override val arguments: Map<String, Long>
    get() = mapOf("id" to id)
}
