// PLACEHOLDER until PluginToolCaller.kt joins the build
package io.telrarel.orknux.server.agent

import io.telrarel.orknux.connector.model.ToolSpec
import org.springframework.stereotype.Component

/** The tools of the installed plugins; none until plugins are in the build. */
@Component
class PluginToolCaller {
    fun all(): List<ToolSpec> = emptyList()
}
