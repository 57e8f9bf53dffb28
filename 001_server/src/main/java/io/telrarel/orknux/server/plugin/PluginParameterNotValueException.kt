/*
 * Signals a given value that does not fit the parameter's declared type.
 */
package io.telrarel.orknux.server.plugin

class PluginParameterNotValueException(name: String, type: String, given: String) : RuntimeException(
    "\"$name\" is a $type, and \"$given\" is not one."
)
