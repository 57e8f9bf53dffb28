// PLACEHOLDER until PluginSkills.kt joins the build
package io.telrarel.orknux.server.agent

import org.springframework.stereotype.Component

/** The skill catalogs the installed plugins bring; none until plugins are in the build. */
@Component
class PluginSkills {
    fun catalogs(): List<SkillCatalog> = emptyList()
}
