/*
 * Looks up a workspace variable and returns it as a HeldSecret, or null when the variable does not
 * exist or the sharing check rejects its use in the requested workspace.
 */
package io.telrarel.orknux.server.variable

import io.telrarel.orknux.connector.security.HeldSecret
import io.telrarel.orknux.connector.security.SecretVariables
import io.telrarel.orknux.server.sharing.WorkspaceSharing
import org.springframework.context.annotation.Lazy
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service

/** [SecretVariables] backed by the workspace's variable repository and the access guard. */
@Service
class AppSecretVariables(private val variables: WorkspaceVariableRepository, private val catalogs: VariableCatalogRepository, @Lazy private val sharing: WorkspaceSharing) : SecretVariables {

    override fun find(workspaceId: Long, variableId: Long): HeldSecret? {
        val variable = variables.findByIdOrNull(variableId) ?: return null
        // A rejection returns the same null as a missing variable, so callers cannot tell the two
        // cases apart.
        if (!sharing.usable(workspaceId, variable)) return null
        // requireNotNull throws if the variable has no id, and a missing catalog yields a dash as
        // the catalog name.
        return HeldSecret(
            variableId = requireNotNull(variable.id),
            name = variable.name,
            catalog = catalogs.findByIdOrNull(variable.catalogId)?.name ?: "—",
            sensitive = variable.kind == VariableKind.SECRET,
            value = variable.value,
        )
    }
}
