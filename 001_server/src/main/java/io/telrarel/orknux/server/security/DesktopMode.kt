package io.telrarel.orknux.server.security

import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component
import java.net.InetAddress

/**
 * Desktop mode: the server binds localhost and takes the operating system's
 * user name as the person at the keyboard.
 *
 * [localOnly] is true only when the config asks for desktop mode, no
 * authentication method is set, *and* the listening address is a loopback,
 * checked here rather than trusted.
 */
@Component
class DesktopMode(
    @param:Value("\${orknux.security.desktop:false}") private val desktop: Boolean,
    @param:Value("\${server.address:}") private val address: String,
    private val properties: SecurityProperties,
) {

    /** True only in desktop mode, without authentication, bound to a loopback address. */
    val localOnly: Boolean
        get() = desktop
            && properties.authMethod == AuthMethod.NONE
            && loopback(address)

    /** The account that owns the machine running the server — "you" when the OS will not say. */
    val person: String
        get() = System.getProperty("user.name")?.trim()?.takeIf { it.isNotEmpty() } ?: "you"

    /**
     * Resolution happens on each read of localOnly, so a host name is looked up every time and may
     * resolve differently later.
     */
    private fun loopback(bound: String): Boolean {
        // An empty server.address means listening on all interfaces, which is never loopback.
        if (bound.isBlank()) return false

        // An address that cannot be resolved is not treated as loopback.
        return runCatching { InetAddress.getByName(bound).isLoopbackAddress }.getOrDefault(false)
    }
}
