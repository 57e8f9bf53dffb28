/*
 * Rejects a setting whose name the plugin, shown by key, does not declare.
 */
package io.telrarel.orknux.server.plugin

class PluginParameterUnknownException(name: String, key: String) : RuntimeException(
    "\"$name\" is not a parameter the $key plugin declares. " +
        "A plugin is given what it asked for and nothing else - that is the point of it declaring them."
)
