package io.telrarel.orknux.server.plugin

import io.telrarel.orknux.connector.connection.ConnectionRepository
import io.telrarel.orknux.connector.connection.WorkspaceConnection
import io.telrarel.orknux.connector.connection.WorkspaceConnectionRepository
import io.telrarel.orknux.server.variable.WorkspaceVariableRepository
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Component
import org.springframework.transaction.annotation.Transactional
import tools.jackson.databind.ObjectMapper

/**
 * What a plugin is given in each workspace: the parameters it declares, set there to a value or to
 * a workspace variable, and handles on the connections of the types it declares. A plugin is given
 * what it declared and nothing else.
 */
@Component
class PluginParameters(
    private val settings: PluginParameterSettingRepository,
    private val declarations: PluginDeclarations,
    private val variables: WorkspaceVariableRepository,
    private val connections: WorkspaceConnectionRepository,
    private val defaults: ConnectionRepository,
    private val mapper: ObjectMapper,
) {
    /** The values of the plugin's parameters in the workspace, by name; an unset one is left out. */
    fun settingsFor(plugin: Plugin, workspaceId: Long): Map<String, String> =
        settings.findByPluginIdAndWorkspaceId(requireNotNull(plugin.id), workspaceId).mapNotNull { setting ->
            val value = setting.literal ?: setting.variableId?.let { variables.findByIdOrNull(it)?.value }
            // A literal wins over a variable. A setting whose variable is gone or has no value is
            // left out, as if unset.
            value?.let { setting.name to it }
        }.toMap()

    /** Each declared parameter with what the workspace sets for it; a secret is never read back. */
    fun viewsOf(plugin: Plugin, workspaceId: Long): List<PluginParameterSettingView> {
        // The views follow the declarations, so a held setting for a name no longer declared is
        // not shown.
        val held = settings.findByPluginIdAndWorkspaceId(requireNotNull(plugin.id), workspaceId).associateBy { it.name }
        return declarations.readParameters(plugin.declaredParameters).map { declared ->
            val setting = held[declared.name]
            val variable = setting?.variableId?.let { variables.findByIdOrNull(it) }
            // A secret's literal is never returned; secretSet only says whether one is held. A
            // required parameter is missing when it has neither a literal nor a variable value.
            PluginParameterSettingView(
                name = declared.name, description = declared.description, type = declared.type, connectionType = declared.connectionType,
                required = declared.required, secret = declared.secret, options = declared.options,
                literal = setting?.literal?.takeUnless { declared.secret }, secretSet = declared.secret && setting?.literal != null,
                variableId = variable?.id?.toString(), variableName = variable?.name,
                missing = declared.required && setting?.literal == null && variable?.value == null,
            )
        }
    }

    /** Sets a declared parameter to a [literal] or a [variableId] of the workspace, one of them. */
    @Transactional
    fun set(plugin: Plugin, workspaceId: Long, name: String, literal: String?, variableId: Long?) {
        // Only a name the plugin declares can be set.
        val declared = declarations.readParameters(plugin.declaredParameters).firstOrNull { it.name == name }
            ?: throw PluginParameterUnknownException(name, plugin.key)
        if (literal != null && variableId != null) throw PluginParameterAmbiguousException(name)
        if (literal == null && variableId == null) throw PluginParameterEmptyException(name)
        // The variable must exist and belong to this workspace. A variable that does not exist is
        // refused with the same exception.
        variableId?.let { id -> if (variables.findByIdOrNull(id)?.workspaceId != workspaceId) throw PluginParameterVariableElsewhereException(name) }
        // Only a literal is checked against the declared type; a variable's value is not.
        if (literal != null && !fits(declared, literal)) throw PluginParameterNotValueException(name, declared.type, literal)
        // Updates the row for this name, else adds one. Writing both fields clears the other, so a
        // setting holds a literal or a variable, never both.
        val setting = settings.findByPluginIdAndWorkspaceIdAndName(requireNotNull(plugin.id), workspaceId, name)
            ?: PluginParameterSetting(pluginId = requireNotNull(plugin.id), workspaceId = workspaceId, name = name)
        setting.literal = literal
        setting.variableId = variableId
        settings.save(setting)
    }

    /** The handle on the workspace's connection [connectionId], when it is of a type the plugin declares. */
    fun ownHandle(plugin: Plugin, connectionId: Long, workspaceId: Long): String? {
        // A connection of another workspace reads as not there.
        val connection = connections.findByIdOrNull(connectionId)?.takeIf { it.workspaceId == workspaceId } ?: return null
        // A plugin type reads `<key>/<name>`, so the part before the slash must be this plugin's
        // key.
        if (connection.pluginType?.substringBefore('/') != plugin.key) return null
        return handle(connection)
    }

    /** The handle on a connection as given, not saved, for checking it. */
    fun draftHandle(plugin: Plugin, connection: WorkspaceConnection): String? =
        connection.takeIf { it.pluginType?.substringBefore('/') == plugin.key }?.let(::handle)

    private fun handle(connection: WorkspaceConnection): String {
        // The URL and secret fall back to the inherited connection when the workspace's own leaves
        // them unset. The type drops its `<key>/` prefix.
        val inherited = connection.connectionId?.let { defaults.findByIdOrNull(it) }
        return mapper.writeValueAsString(
            mapOf(
                "id" to connection.id, "name" to connection.name, "type" to connection.pluginType?.substringAfter('/'),
                "url" to (connection.url ?: inherited?.url), "authType" to connection.authType.name,
                "secret" to (connection.secret ?: inherited?.secret), "description" to connection.description,
            ),
        )
    }

    /**
     * `1e3` fits a number, but `True` does not fit a boolean. Any other type must be one of the
     * options when some are declared.
     */
    private fun fits(declared: PluginParameterView, literal: String): Boolean = when (declared.type) {
        "number" -> literal.toDoubleOrNull() != null
        "boolean" -> literal == "true" || literal == "false"
        else -> declared.options.isEmpty() || literal in declared.options
    }
}
