package io.telrarel.orknux.server.plugin

import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.stereotype.Controller

/**
 * The connection types enabled plugins contribute, served through GraphQL and usable directly.
 */
@Controller
class PluginConnectionTypes(
    private val plugins: PluginRepository,
    private val declarations: PluginDeclarations,
) {

    /**
     * Each call rereads every enabled plugin's declarations; nothing is cached between queries.
     */
    @QueryMapping
    fun pluginConnectionTypes(): List<PluginConnectionTypeView> = all()

    /** All connection types an enabled plugin contributes, labelled with their plugin. */
    fun all(): List<PluginConnectionTypeView> = plugins.declared()
        .filter { it.enabled }
        .flatMap { plugin ->
            declarations.readConnectionTypes(plugin.declaredConnectionTypes, plugin.key, plugin.name)
        }

    /** Whether [id] names a connection type an enabled plugin contributes. */
    fun known(id: String): Boolean = all().any { it.id == id }

    /** The URL a typed connection starts from, when its plugin pre-fills one. */
    fun defaultUrl(id: String): String? = all().firstOrNull { it.id == id }?.defaultUrl
}
