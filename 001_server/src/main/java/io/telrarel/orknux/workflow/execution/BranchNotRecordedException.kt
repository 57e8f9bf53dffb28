package io.telrarel.orknux.workflow.execution

/** A resume point names a branching step whose chosen branch was not recorded. */
class BranchNotRecordedException : RuntimeException("The branch that step took was not recorded")
