package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.ToolSpec

/** An agent's own tools for one request: the [core] ones it carries, and the [searchable] ones it finds when it needs them. */
data class Offering(
    val core: List<ToolSpec>,
    val searchable: List<ToolSpec>,
)
