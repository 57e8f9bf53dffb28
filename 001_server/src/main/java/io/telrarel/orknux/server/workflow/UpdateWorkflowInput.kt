/*
 * Carries a workflow's new name and an optional description, null when omitted.
 */
package io.telrarel.orknux.server.workflow

data class UpdateWorkflowInput(val name: String, val description: String? = null)
