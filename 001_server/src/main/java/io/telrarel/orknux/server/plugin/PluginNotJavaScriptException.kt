/*
 * Rejects a file by name, listing the accepted plugin file kinds.
 */
package io.telrarel.orknux.server.plugin

class PluginNotJavaScriptException(filename: String) : RuntimeException(
    "$filename is not a plugin file; a plugin is a .js, .mjs or .py file, or a .zip of one"
)
