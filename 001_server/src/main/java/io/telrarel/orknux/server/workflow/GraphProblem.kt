package io.telrarel.orknux.server.workflow

/** Something the editor shows on a graph: an ERROR keeps it from running, a WARNING does not. */
data class GraphProblem(val severity: Severity, val nodeKey: String?, val message: String) {
    /**
     * Only ERROR blocks a run; WARNING is shown and nothing more.
     */
    enum class Severity { ERROR, WARNING }
}
