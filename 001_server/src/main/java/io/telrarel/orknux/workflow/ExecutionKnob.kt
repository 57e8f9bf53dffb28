// PLACEHOLDER until issue 4 merges
package io.telrarel.orknux.workflow

/** The workflow engine's tunable numbers, with their keys, fallbacks and ranges. */
enum class ExecutionKnob(val key: String, val fallback: Int, val least: Int, val most: Int?) {
    NODE_REPEATS_MOST("workflow.node.repeats.most", 100, 1, null),
    NODE_TIMEOUT_MOST_SECONDS("workflow.node.timeout.most.seconds", 3600, 1, null),
    SCRIPT_LOG_LINES("workflow.script.log.lines", 200, 1, null),
}
