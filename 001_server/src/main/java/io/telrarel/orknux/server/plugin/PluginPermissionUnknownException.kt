package io.telrarel.orknux.server.plugin

/** A plugin asks for a permission this server does not know, so it could not be accepted knowingly. */
class PluginPermissionUnknownException(name: String) :
    RuntimeException("The plugin asks for the permission \"$name\", which this server does not know.")
