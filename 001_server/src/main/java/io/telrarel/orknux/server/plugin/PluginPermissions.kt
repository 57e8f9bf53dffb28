package io.telrarel.orknux.server.plugin

import io.telrarel.orknux.workflow.script.PluginRunner
import org.springframework.stereotype.Component

/**
 * The permissions a plugin may ask for, and those it holds: what it declares, once an administrator
 * has accepted them, else none.
 */
@Component
class PluginPermissions(private val declarations: PluginDeclarations) {

    /**
     * None until an administrator accepts. After that, the whole declared list is granted.
     */
    fun grantedTo(plugin: Plugin): List<String> =
        if (plugin.permissionsAcceptedAt == null) emptyList() else declarations.readNames(plugin.declaredPermissions)

    /** The plugin's declared permissions as an administrator reads them before accepting. */
    fun viewsOf(plugin: Plugin): List<PluginPermissionView> =
        declarations.readNames(plugin.declaredPermissions).map { PluginPermissionView(it, KNOWN[it] ?: it) }

    companion object {
        /**
         * Descriptions shown to the administrator before accepting. A declared name missing here
         * is shown by its bare name.
         */
        val KNOWN = mapOf(
            PluginRunner.HTTP to "Makes requests to any web address through orknux.http",
            PluginRunner.STORE to "Reads the files kept in the chat's session through orknux.session.store",
        )
    }
}
