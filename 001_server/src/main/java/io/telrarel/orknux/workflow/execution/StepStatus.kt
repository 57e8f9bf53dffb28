package io.telrarel.orknux.workflow.execution

/**
 * Where one node of a run stands. A WAITING step is parked until its `waitUntil` passes or the run
 * it called ends; a SKIPPED step either had nothing to do or lay on a branch the run did not take.
 */
enum class StepStatus { PENDING, RUNNING, WAITING, COMPLETED, FAILED, SKIPPED }
