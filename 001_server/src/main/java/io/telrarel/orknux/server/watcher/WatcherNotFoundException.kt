package io.telrarel.orknux.server.watcher

import io.telrarel.orknux.server.graphql.Refusal

/** Raised when no watcher has the id asked for. */
class WatcherNotFoundException(val id: Long) :
  RuntimeException("There is no watcher #$id."), Refusal {

  /**
   * The id is the one requested, which matched no watcher.
   */
  override val arguments: Map<String, Long>
    get() = mapOf("id" to id)
}
