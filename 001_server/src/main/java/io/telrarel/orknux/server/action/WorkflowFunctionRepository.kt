// PLACEHOLDER until issue 17 merges
package io.telrarel.orknux.server.action

import org.springframework.stereotype.Component

/** The functions; none are held until functions join the build. */
@Component
class WorkflowFunctionRepository {
    fun findByPluginId(pluginId: Long): List<WorkflowFunction> = emptyList()
}
