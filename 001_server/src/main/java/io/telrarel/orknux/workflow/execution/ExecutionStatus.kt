package io.telrarel.orknux.workflow.execution

/** Where a run stands; it starts RUNNING and ends in one of the other three. */
enum class ExecutionStatus { RUNNING, COMPLETED, FAILED, STOPPED }
