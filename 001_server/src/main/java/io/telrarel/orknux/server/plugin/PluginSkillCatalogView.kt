package io.telrarel.orknux.server.plugin

/** The skills one enabled plugin carries, as the catalog agents are granted them by ([name]). */
data class PluginSkillCatalogView(val name: String, val plugin: String, val skills: List<PluginSkillView>)
