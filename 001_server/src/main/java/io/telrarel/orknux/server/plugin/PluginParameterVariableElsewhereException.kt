/*
 * Signals a setting that points at a variable from another workspace.
 */
package io.telrarel.orknux.server.plugin

class PluginParameterVariableElsewhereException(name: String) : RuntimeException(
    "That variable belongs to another workspace, so \"$name\" cannot read it."
)
