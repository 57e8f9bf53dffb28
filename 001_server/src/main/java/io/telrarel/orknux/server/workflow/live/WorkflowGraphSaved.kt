package io.telrarel.orknux.server.workflow.live

/**
 * A workflow's graph was saved at the given revision.
 */
data class WorkflowGraphSaved(val workflowId: Long, val revision: Long, val viewer: String?, val by: String)
