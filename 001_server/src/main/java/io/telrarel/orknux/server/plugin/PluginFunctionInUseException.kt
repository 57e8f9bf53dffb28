package io.telrarel.orknux.server.plugin

/**
 * A saved function no longer exists in the plugin's code, and something still calls it.
 * Refused while anything still reads it.
 */
class PluginFunctionInUseException(
    name: String,
    callers: List<String>,
) : RuntimeException("The plugin no longer declares \"$name\", but it is still used by ${callers.joinToString(", ")}. Change those first.")
