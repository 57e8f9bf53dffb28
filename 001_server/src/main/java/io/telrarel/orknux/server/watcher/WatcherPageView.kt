package io.telrarel.orknux.server.watcher

/** One page of [watchers][WatcherView]. */
data class WatcherPageView(
  val content: List<WatcherView>,
  val page: Int,
  val size: Int,
  val totalElements: Int,
  val totalPages: Int,
)
