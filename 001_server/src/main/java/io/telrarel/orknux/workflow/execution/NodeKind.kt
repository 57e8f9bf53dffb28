package io.telrarel.orknux.workflow.execution

/** What a workflow node does when a run reaches it; each kind has its [NodeRunner]. */
enum class NodeKind { TRIGGER, ACTION, AGENT, CONDITION, DECISION, OBJECT, WORKFLOW, IMAGE }
