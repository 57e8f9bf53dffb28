package io.telrarel.orknux.server.plugin

/**
 * A plugin as the server holds it: id, digest and whether it is enabled.
 * Carries no parameter values or code.
 */
data class PluginFingerprint(
    val id: Long,
    val sha256: String,
    val enabled: Boolean,
)
