package io.telrarel.orknux.connector.security

/**
 * The workspace variables a secret may be kept in, as the server exposes them to the connectors;
 * the server decides which variables a workspace may use.
 */
interface SecretVariables {

    /** The variable [variableId] as usable from [workspaceId], or null when it is not. */
    fun find(workspaceId: Long, variableId: Long): HeldSecret?
}
