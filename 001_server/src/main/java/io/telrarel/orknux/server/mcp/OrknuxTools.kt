// PLACEHOLDER until issue 17 merges
package io.telrarel.orknux.server.mcp

import io.telrarel.orknux.connector.model.ToolSpec
import org.springframework.context.annotation.Lazy
import org.springframework.stereotype.Service

/** The `orknux_*` tools offered within an [OrknuxScope]: here the diagram tools. */
@Service
class OrknuxTools(@Lazy private val diagrams: DiagramTools) {
    fun specs(scope: OrknuxScope): List<ToolSpec> = diagrams.specs(scope)
}
