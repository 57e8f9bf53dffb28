package io.telrarel.orknux.server.transfer

/**
 * What a file's worth of integrations made in a workspace, and what still needs the user.
 *
 * @property connections names of the connections that were added.
 * @property mcpServers names of the MCP Servers that were added.
 * @property needsCredential what was made but still waits on the user for a credential or a missing Default Connection.
 * @property skipped names that were left alone for the workspace already holding them.
 */
data class IntegrationImportView(
    val connections: List<String>,
    val mcpServers: List<String>,
    val needsCredential: List<IntegrationNeedView>,
    val skipped: List<String>,
)
