package io.telrarel.orknux.workflow.execution

/** A run just started: its id, and the run as it was written. */
data class StartedExecution(val id: Long, val execution: WorkflowExecution)
