package io.telrarel.orknux.server.security

/**
 * Stored in the file as the lower-case strings "local" and "exposed".
 */
enum class DesktopNetworkMode {
    /** Only this machine reaches the app; no account, no password. */
    LOCAL,

    /** The app is open to the network, and a sign-in account guards the workspace. */
    EXPOSED
}
