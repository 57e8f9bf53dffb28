/*
 * Serves the installation address over GraphQL: a query returns the current view, and a mutation
 * stores a new value and then records a workspace audit entry. Both check for Admin first and
 * answer through view, built from the effective base, stored override and configured value.
 */
package io.telrarel.orknux.server.security

import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Controller

// Reading and changing the installation address is Admin only.
@Controller
class InstallationAddressAPI(
    private val address: InstallationAddress,
    private val access: WorkspaceAccess,
    private val auditRecorder: WorkspaceAuditRecorder,
) {

    @QueryMapping
    fun installationAddress(): InstallationAddressView {
        access.requireAdmin()
        return view()
    }

    @MutationMapping
    fun setInstallationAddress(@Argument url: String?): InstallationAddressView {
        access.requireAdmin()
        // Without an authenticated name, the change is attributed to "system".
        val actor = SecurityContextHolder.getContext().authentication?.name ?: "system"
        address.set(url, actor)
        // Reads back what was kept instead of trusting url; null means the override was cleared,
        // and the audit text then names the configured value, or "none" when it is empty.
        val stored = address.stored()
        auditRecorder.record(
            null,
            WorkspaceAuditCategory.WORKSPACE,
            if (stored == null) {
                "Installation address reset to ${address.configured().ifEmpty { "none" }}"
            } else {
                "Installation address set to $stored"
            },
        )
        return view()
    }

    private fun view(): InstallationAddressView =
        InstallationAddressView(address.base(), address.stored(), address.configured())
}
