package io.telrarel.orknux.workflow.execution

/** A resume point names a step this workflow's graph does not hold. */
class StepNotInWorkflowException : RuntimeException("That step is not in this workflow")
