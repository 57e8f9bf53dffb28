package io.telrarel.orknux.server.workflow

/** The working graph a workflow is being edited as. */
data class CurrentGraph(val workflowId: Long, val graph: String)
