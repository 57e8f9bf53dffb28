package io.telrarel.orknux.server.plugin

import org.springframework.stereotype.Component
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper

/**
 * Reads what a plugin declares from the JSON its row keeps (as its code answered it at upload), so
 * that listing tools, types and parameters runs no plugin code. An unreadable column reads as
 * declaring nothing.
 */
@Component
class PluginDeclarations(private val mapper: ObjectMapper) {

    /**
     * A tool without a string name is dropped. A missing return type reads as `string`.
     */
    fun readTools(json: String): List<PluginToolView> = items(json).mapNotNull { tool ->
        val name = text(tool, "name") ?: return@mapNotNull null
        PluginToolView(name, text(tool, "description"), params(tool), text(tool, "returnType") ?: "string", text(tool, "returnObject"), text(tool, "proxyOf"))
    }

    fun readFunctions(json: String): List<PluginFunctionView> = items(json).mapNotNull { function ->
        val name = text(function, "name") ?: return@mapNotNull null
        val params = params(function)
        val returns = text(function, "returnType") ?: "string"
        // The signature for params a and b, both number, returning number reads `add(a: number, b:
        // number): number`.
        PluginFunctionView(name, text(function, "description"), params, returns, text(function, "returnObject"),
            "$name(${params.joinToString(", ") { "${it.name}: ${it.type}" }}): $returns")
    }

    /**
     * An action without a string name is dropped rather than listed nameless.
     */
    fun readActions(json: String): List<PluginActionView> = items(json).mapNotNull { action ->
        PluginActionView(text(action, "name") ?: return@mapNotNull null, text(action, "description"), params(action))
    }

    /** The connection types a plugin declares, named `<key>/<name>` and labelled with the plugin. */
    fun readConnectionTypes(json: String, key: String, name: String): List<PluginConnectionTypeView> = items(json).mapNotNull { type ->
        val typeName = text(type, "name") ?: return@mapNotNull null
        PluginConnectionTypeView(
            id = "$key/$typeName", name = typeName, label = text(type, "label") ?: typeName, description = text(type, "description"),
            urlPlaceholder = text(type, "urlPlaceholder"), defaultUrl = text(type, "defaultUrl"), guide = text(type, "guide"),
            checks = type.path("checks").asBoolean(false), pluginKey = key, pluginName = name,
        )
    }

    /**
     * A skill without content carries an empty text rather than null.
     */
    fun readSkills(json: String, key: String): List<PluginSkillView> = items(json).mapNotNull { skill ->
        PluginSkillView(text(skill, "name") ?: return@mapNotNull null, key, text(skill, "description"), text(skill, "content") ?: "")
    }

    /**
     * A parameter is optional and not secret unless it says otherwise. A missing type reads as
     * `string`.
     */
    fun readParameters(json: String): List<PluginParameterView> = items(json).mapNotNull { parameter ->
        PluginParameterView(
            name = text(parameter, "name") ?: return@mapNotNull null, description = text(parameter, "description"),
            type = text(parameter, "type") ?: "string", connectionType = text(parameter, "connectionType"),
            required = parameter.path("required").asBoolean(false), secret = parameter.path("secret").asBoolean(false),
            options = parameter.path("options").values().map { it.asString("") },
        )
    }

    /** The objects a plugin declares: `{name, description, properties: [{name, kind, of, elementKind, description}]}`, `of` naming another of its objects. */
    fun readObjects(json: String): List<PluginObjectView> = items(json).mapNotNull { shape ->
        PluginObjectView(text(shape, "name") ?: return@mapNotNull null, text(shape, "description"), shape.path("properties").values().mapNotNull { property ->
            PluginObjectPropertyView(text(property, "name") ?: return@mapNotNull null, text(property, "kind") ?: "string", text(property, "of"),
                text(property, "elementKind"), text(property, "description"))
        })
    }

    /** The names a plugin declares in a list of names or of `{name}` objects (permissions, capabilities). */
    fun readNames(json: String): List<String> = items(json).mapNotNull { if (it.isString) it.asString() else text(it, "name") }

    /**
     * A function parameter is required unless it says `required: false`. Its default keeps its
     * JSON text, so a string default keeps its quotes. A JSON null default reads as none.
     */
    private fun params(node: JsonNode): List<PluginFunctionParamView> = node.path("params").values().mapNotNull { param ->
        PluginFunctionParamView(
            text(param, "name") ?: return@mapNotNull null, text(param, "type") ?: "string", text(param, "objectName"),
            param.path("required").asBoolean(true), param.path("default").takeUnless { it.isMissingNode || it.isNull }?.toString(),
        )
    }

    /**
     * Malformed JSON, or anything but a top-level array, reads as no items, so a bad column yields
     * an empty listing instead of an error.
     */
    private fun items(json: String): List<JsonNode> =
        runCatching { mapper.readTree(json) }.getOrNull()?.takeIf { it.isArray }?.values()?.toList().orEmpty()

    /**
     * Only a JSON string counts. A number or boolean under the key reads as absent, not as its
     * text.
     */
    private fun text(node: JsonNode, key: String): String? = node.path(key).takeIf { it.isString }?.asString()
}
