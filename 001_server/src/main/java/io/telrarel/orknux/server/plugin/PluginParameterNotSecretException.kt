/*
 * Rejects a typed-in value for a parameter that the plugin declares secret, and points the user to
 * a variable instead.
 */
package io.telrarel.orknux.server.plugin

@Deprecated("A secret may be typed in now; it is stored encrypted and never returned.")
class PluginParameterNotSecretException(name: String) : RuntimeException(
    "The plugin declares \"$name\" as a secret, so it cannot be typed in here. " +
        "Keep it as a variable and point this at that - a value typed here is " +
        "stored as typed and shown back on this page."
)
