package io.telrarel.orknux.server.agent

import io.telrarel.orknux.server.plugin.PluginDeclarations
import io.telrarel.orknux.server.plugin.PluginRepository
import io.telrarel.orknux.server.plugin.PluginSkillCatalogView
import org.springframework.stereotype.Component

/** The name of the catalog holding a plugin's skills, by the plugin's key. */
fun catalogOf(key: String) = "${key}_plugin"

/** The skill catalogs the enabled plugins bring, one each, named by [catalogOf]: what agents are granted by default. */
@Component
class PluginSkills(private val plugins: PluginRepository, private val declarations: PluginDeclarations) {
    fun catalogs(): List<PluginSkillCatalogView> = plugins.enabledSkillDeclarations().map {
        PluginSkillCatalogView(catalogOf(it.key), it.name, declarations.readSkills(it.declaredSkills, it.key))
    }.filter { it.skills.isNotEmpty() }
}
