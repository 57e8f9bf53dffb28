package io.telrarel.orknux.server.plugin

/** A plugin asks for a built-in capability this server does not carry. */
class PluginCapabilityUnknownException(name: String) :
    RuntimeException("The plugin asks for the capability \"$name\", which this server does not carry.")
