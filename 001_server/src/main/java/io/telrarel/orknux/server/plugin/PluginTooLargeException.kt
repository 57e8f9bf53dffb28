package io.telrarel.orknux.server.plugin

/**
 * Thrown when a plugin is larger than a plugin may be.
 */
class PluginTooLargeException(maxKb: Long) : RuntimeException("A plugin may be at most $maxKb KB")
