package io.telrarel.orknux.workflow.execution

/** A resume point names a branch the run did not take. */
class BranchNotTakenException : RuntimeException("The run did not take that branch")
