// PLACEHOLDER until plugins join the build
package io.telrarel.orknux.server.plugin

import org.springframework.stereotype.Component

/** A plugin's settings; none are held until plugins join the build. */
@Component
class PluginParameters {
    fun ownHandle(plugin: Plugin, connectionId: Long, workspaceId: Long): String? = null
}
