// PLACEHOLDER until issue 5 merges
package io.telrarel.orknux.connector.security

/** The workspace variables a secret can be read from. */
interface SecretVariables {
    fun find(workspaceId: Long, variableId: Long): HeldSecret?
}
