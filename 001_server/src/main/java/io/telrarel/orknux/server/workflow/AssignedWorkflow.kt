/*
 * Immutable value that pairs a workflow's id and name with its status.
 */
package io.telrarel.orknux.server.workflow

data class AssignedWorkflow(val id: Long, val name: String, val status: WorkflowStatus)
