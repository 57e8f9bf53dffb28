package io.telrarel.orknux.workflow.execution

/** Which way out of a branching node an edge stands for: a condition's YES or NO, a decision's OPTION or UNSURE. */
enum class EdgeBranch { YES, NO, OPTION, UNSURE }
