package io.telrarel.orknux.server.plugin

/** A plugin is to be enabled before an administrator has accepted the permissions it asks for. */
class PluginAgreementNeededException(name: String) :
    RuntimeException("$name asks for permissions that nobody has accepted yet; accept them first.")
