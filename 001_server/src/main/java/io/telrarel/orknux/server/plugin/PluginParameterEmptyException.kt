/*
 * Signals a parameter setting that has neither a value nor a variable.
 */
package io.telrarel.orknux.server.plugin

class PluginParameterEmptyException(name: String) : RuntimeException(
    "\"$name\" was given neither a value nor a variable. Clear it instead if that is what you meant."
)
