package io.telrarel.orknux.workflow.execution

/** How much a line of a run's log matters. */
enum class LogLevel { INFO, WARN, ERROR }
