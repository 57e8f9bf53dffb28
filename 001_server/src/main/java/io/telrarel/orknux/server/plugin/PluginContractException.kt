package io.telrarel.orknux.server.plugin

/**
 * A plugin file that is rejected outright because it is not usable as a plugin.
 */
class PluginContractException(reason: String) : RuntimeException("That file is not a usable plugin: $reason")
