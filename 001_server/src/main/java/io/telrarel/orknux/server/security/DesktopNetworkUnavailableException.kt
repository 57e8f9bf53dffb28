/*
 * Thrown by setDesktopNetwork when the desktop flag is off or no data folder is set.
 */
package io.telrarel.orknux.server.security

class DesktopNetworkUnavailableException : RuntimeException(
    "Network access is a setting of the desktop app, and this server is not one"
)
