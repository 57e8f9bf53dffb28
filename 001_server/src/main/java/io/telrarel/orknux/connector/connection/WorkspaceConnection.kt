// PLACEHOLDER until issue 8 merges
package io.telrarel.orknux.connector.connection

/** A workspace's connection, by its id and name. */
class WorkspaceConnection(val id: Long?, val name: String)
