package io.telrarel.orknux.server.plugin

/** A plugin is to be installed from an address that is not an http(s) one. */
class PluginUrlInvalidException(url: String) :
    RuntimeException("\"$url\" is not an http or https address to fetch a plugin from.")
