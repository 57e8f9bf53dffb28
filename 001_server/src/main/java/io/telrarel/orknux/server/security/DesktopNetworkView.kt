package io.telrarel.orknux.server.security

/**
 * Both states, because a changed setting does not take effect until the app is restarted.
 */
data class DesktopNetworkView(
    /** What is running now. */
    val mode: DesktopNetworkMode,
    /** What starting again will run. */
    val chosen: DesktopNetworkMode,
    /** True when the two differ. */
    val restartRequired: Boolean,
    /** The URLs other machines can reach the app at, one per site-local IPv4 address of an
     * interface that is up, not loopback and not virtual. */
    val addresses: List<String>,
    /** The account that signs in when it is turned on, derived from this server's own name. */
    val account: String,
    /** Whether changing the setting restarts the app. */
    val restarts: Boolean
)
