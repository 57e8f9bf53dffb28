/*
 * Rejects a key as a plugin id, with a message spelling out the allowed form.
 */
package io.telrarel.orknux.server.plugin

class PluginIdInvalidException(key: String) : RuntimeException(
    "\"$key\" cannot be a plugin id: it has to start with a letter and hold only letters, digits or " +
        "underscores, up to 32 of them — it becomes the prefix on every " +
        "function the plugin declares."
)
