package io.telrarel.orknux.workflow.execution

/** Which graph a run follows: the draft being edited, or the latest publication. */
enum class GraphVersion { DRAFT, PUBLISHED }
