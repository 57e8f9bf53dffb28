package io.telrarel.orknux.server.plugin

/** A plugin written for a version of the plugin interface this server does not speak. */
class PluginApiVersionUnsupportedException(version: Int) :
    RuntimeException("The plugin is written for plugin API version $version; this server runs plugins of version $PLUGIN_API_VERSION.")
