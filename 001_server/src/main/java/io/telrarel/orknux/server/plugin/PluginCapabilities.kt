package io.telrarel.orknux.server.plugin

import io.telrarel.orknux.server.embedded.EmbeddedCapability
import org.springframework.beans.factory.ObjectProvider
import org.springframework.stereotype.Component

/**
 * The server's built-in capabilities (by key, such as `svg`) a plugin may call through
 * `orknux.tools.call`: those it declares, once its permissions are accepted.
 */
@Component
class PluginCapabilities(
    private val declarations: PluginDeclarations,
    private val capabilities: ObjectProvider<EmbeddedCapability>,
) {
    /**
     * The capabilities the plugin declares, or none at all while its permissions are unaccepted.
     * Accepting the permissions also grants the capabilities.
     */
    fun grantedTo(plugin: Plugin): List<String> =
        if (plugin.permissionsAcceptedAt == null) emptyList() else declarations.readNames(plugin.declaredCapabilities)

    /** The keys of the capabilities this server carries. */
    fun known(): Set<String> = capabilities.orderedStream().toList().map { it.key }.toSet()
}
