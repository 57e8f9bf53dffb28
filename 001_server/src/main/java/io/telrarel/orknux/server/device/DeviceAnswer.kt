package io.telrarel.orknux.server.device

import tools.jackson.databind.JsonNode

/** What a device sent back for a command: its result, or why it could not do it. */
data class DeviceAnswer(val result: JsonNode? = null, val error: String? = null)
