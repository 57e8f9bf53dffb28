package io.telrarel.orknux.server.plugin

/**
 * A plugin's functions could not be accepted; [what] tells the author what to fix.
 */
class PluginDeclarationInvalidException(what: String) :
    RuntimeException("The plugin's functions could not be accepted: $what")
