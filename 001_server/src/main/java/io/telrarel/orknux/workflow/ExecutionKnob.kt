package io.telrarel.orknux.workflow

/**
 * The numbers workflow execution reads that an administrator may tune. The server's tunables take
 * their key, fallback and range from here.
 */
enum class ExecutionKnob(
    val key: String,
    val fallback: Int,
    val least: Int,
    val most: Int?,
) {
    /** The most times one node may be repeated in a run. */
    NODE_REPEATS_MOST("workflow.node.repeats.most", 100, 1, 10_000),

    /** The longest timeout a node may be given. */
    NODE_TIMEOUT_MOST_SECONDS("workflow.node.timeout.most.seconds", 3_600, 1, 86_400),

    /** How many lines one function call may log back. */
    SCRIPT_LOG_LINES("script.log.lines", 200, 0, 10_000),
}
