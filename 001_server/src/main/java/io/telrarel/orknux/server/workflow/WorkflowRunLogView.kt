package io.telrarel.orknux.server.workflow

import io.telrarel.orknux.workflow.execution.ExecutionLog

/** One line of a run's log. */
data class WorkflowRunLogView(val nodeKey: String?, val level: String, val text: String, val at: String) {
    /**
     * The level travels as its enum name and the time as its toString text.
     */
    constructor(line: ExecutionLog) : this(line.nodeKey, line.level.name, line.text, line.writtenAt.toString())
}
