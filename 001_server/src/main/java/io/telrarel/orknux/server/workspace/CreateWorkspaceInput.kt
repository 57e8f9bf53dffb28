/*
 * Carries a new workspace's name and an optional description, null by default.
 */
package io.telrarel.orknux.server.workspace

data class CreateWorkspaceInput(val name: String, val description: String? = null)
