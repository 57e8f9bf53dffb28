/*
 * Signals a parameter setting that has both a literal value and a variable.
 */
package io.telrarel.orknux.server.plugin

class PluginParameterAmbiguousException(name: String) : RuntimeException(
    "\"$name\" was given both a value and a variable to read. It is one or the other."
)
