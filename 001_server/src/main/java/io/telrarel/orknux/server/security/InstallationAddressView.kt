package io.telrarel.orknux.server.security

/**
 * The installation address as Admin sees it: the effective base, the stored override if any, and
 * the configured value.
 */
data class InstallationAddressView(
    val url: String,
    val stored: String?,
    val configured: String,
)
