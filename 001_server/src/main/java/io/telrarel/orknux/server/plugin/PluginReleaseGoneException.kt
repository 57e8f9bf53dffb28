package io.telrarel.orknux.server.plugin

/**
 * A release listed in the marketplace's history whose files are no longer held.
 */
class PluginReleaseGoneException(key: String, version: String) :
    RuntimeException("$key $version is in the marketplace's history but its files are no longer held; install a newer version.")
