package io.telrarel.orknux.server.watcher

/** How a watcher's condition is written: as a JSONPath expression or as a regular expression. */
enum class WatcherConditionKind {
  /**
   * Each constant names the syntax the condition text is parsed with, not what it matches against.
   */
  JSONPATH,
  REGEX,
}
