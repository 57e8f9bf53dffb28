// PLACEHOLDER until plugins join the build: stands for PluginRepository.kt, which needs the Plugin entity
package io.telrarel.orknux.server.plugin

import org.springframework.stereotype.Component

/** The installed plugins; none until plugins join the build. */
@Component
class PluginRepository {
    fun findByKey(key: String): Plugin? = null

    fun findByIdOrNull(id: Long): Plugin? = null
}
