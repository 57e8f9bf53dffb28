package io.telrarel.orknux.server.plugin

/** The address a plugin is to be installed from did not hand it over. */
class PluginUrlUnreachableException(url: String, why: String) :
    RuntimeException("The plugin could not be fetched from $url: $why.")
