package io.telrarel.orknux.server.device

import tools.jackson.databind.JsonNode

/** One command waiting on a link for its device to take: what to do, with what. */
data class DeviceCommand(val id: String, val action: String, val arguments: JsonNode)
