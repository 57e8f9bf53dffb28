package io.telrarel.orknux.server.workflow

/**
 * Thrown when the graph was saved by somebody else after it was read.
 */
class WorkflowGraphMovedException :
    RuntimeException(
        "Somebody else saved this workflow since it was read. Read it again and merge before saving"
    )
