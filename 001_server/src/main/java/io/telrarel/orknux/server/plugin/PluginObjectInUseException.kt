package io.telrarel.orknux.server.plugin

/**
 * Thrown when a plugin no longer exports an object that something still points at; names those
 * users so they can be changed first.
 */
class PluginObjectInUseException(name: String, users: List<String>) : RuntimeException(
    "The plugin no longer exports \"$name\", but ${users.joinToString(", ")} still points at it. " +
        "Change those first."
)
