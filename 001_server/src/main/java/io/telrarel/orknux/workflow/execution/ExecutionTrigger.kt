package io.telrarel.orknux.workflow.execution

/** What started a run: a person, another run or an API caller, a schedule, a webhook or a connection's event. */
enum class ExecutionTrigger { MANUAL, API, SCHEDULE, WEBHOOK, CONNECTION }
