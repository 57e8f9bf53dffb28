/*
 * Bundles two lists of untyped Jackson JSON trees, one for connections and one for MCP servers.
 */
package io.telrarel.orknux.server.transfer

import tools.jackson.databind.JsonNode

class IntegrationsFileContent(
    val connections: List<JsonNode>,
    val mcpServers: List<JsonNode>,
)
