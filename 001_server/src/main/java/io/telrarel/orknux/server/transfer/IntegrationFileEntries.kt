package io.telrarel.orknux.server.transfer

import io.telrarel.orknux.connector.connection.ConnectionType
import io.telrarel.orknux.connector.connection.McpServer
import io.telrarel.orknux.connector.connection.WorkspaceConnection
import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.ObjectNode

// The entries of an integrations file: a connection or an MCP server as a file carries it, never
// with its secret; "credentialNeeded" tells the importer one has to be given again.

private val CONNECTION_FIELDS: List<FileField<WorkspaceConnection, *>> = listOf(
    FileField("type", { it.type }, { c, v -> c.type = v }, Codec.choice<ConnectionType>(ConnectionFromEnumReader, ConnectionFromEnumWriter)),
    FileField("url", { it.url }, { c, v -> c.url = v }, Codec.TEXT_OR_NULL),
    FileField("authType", { it.authType }, { c, v -> c.authType = v }, Codec.choice(AuthTypeReader)),
    FileField("pluginType", { it.pluginType }, { c, v -> c.pluginType = v }, Codec.TEXT_OR_NULL),
    FileField("description", { it.description }, { c, v -> c.description = v }, Codec.TEXT_OR_NULL),
    FileField("grantNewAgents", { it.grantNewAgents }, { c, v -> c.grantNewAgents = v }, Codec.BOOLEAN),
)

/**
 * Fields read and written in list order. Name and address are also taken by mcpServerFrom before
 * these are read.
 */
private val MCP_SERVER_FIELDS: List<FileField<McpServer, *>> = listOf(
    FileField("address", { it.address }, { s, v -> s.address = v }, Codec.TEXT),
    FileField("description", { it.description }, { s, v -> s.description = v }, Codec.TEXT_OR_NULL),
)

/** A workspace connection built, unsaved, from a file's entry; [connectionId] is the Default Connection it inherits. */
fun connectionFrom(node: JsonNode, workspaceId: Long, connectionId: Long?): WorkspaceConnection {
    // The name must be non-blank text. Later messages name the connection by it.
    val name = required(node, "name", "A connection")
    // A missing type is refused here, with the connection's name. The fields below then set the
    // type from the file.
    if (!node.has("type")) throw WorkspaceFileInvalidException("The connection $name has no type")
    val connection = WorkspaceConnection(workspaceId = workspaceId, name = name, type = ConnectionType.HTTP, connectionId = connectionId)
    // A value that no codec takes throws, so the connection being built is never returned.
    CONNECTION_FIELDS.forEach { it.read(node, connection) }
    return connection
}

/** Writes [connection] into [into], with the Default Connection it [inherits] by name. */
fun connectionNode(connection: WorkspaceConnection, inherits: String?, credentialNeeded: Boolean, into: ObjectNode) {
    // The name is written outside the field list; connectionFrom reads it separately.
    into.put("name", connection.name)
    CONNECTION_FIELDS.forEach { it.write(connection, into) }
    // inherits is written only when the connection inherits a Default Connection.
    if (inherits != null) into.put("inherits", inherits)
    // Always written, false included, so the importer learns whether a secret must be given again.
    into.put("credentialNeeded", credentialNeeded)
}

/** Whether the connection held a secret of its own, which the file does not carry. */
fun connectionHadCredential(connection: WorkspaceConnection): Boolean = !connection.secret.isNullOrBlank()

/** An MCP server built, unsaved, from a file's entry. */
fun mcpServerFrom(node: JsonNode, workspaceId: Long): McpServer {
    val name = required(node, "name", "An MCP server")
    // Both name and address must be non-blank text.
    val server = McpServer(workspaceId = workspaceId, name = name, address = required(node, "address", "The MCP server $name"))
    MCP_SERVER_FIELDS.forEach { it.read(node, server) }
    return server
}

fun mcpServerNode(server: McpServer, credentialNeeded: Boolean, into: ObjectNode) {
    into.put("name", server.name)
    MCP_SERVER_FIELDS.forEach { it.write(server, into) }
    // Always written, false included.
    into.put("credentialNeeded", credentialNeeded)
}
