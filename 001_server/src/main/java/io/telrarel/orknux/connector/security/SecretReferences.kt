package io.telrarel.orknux.connector.security

import org.springframework.stereotype.Component

/**
 * Credentials that a setting holds either bare or as a reference to a secret workspace variable:
 * binds the reference when a setting is saved and reads through it when the credential is used.
 */
@Component
class SecretReferences(private val variables: SecretVariables) {

    /** The credential a setting holds: through [variableId] when it names one, else [bare]. */
    fun read(workspaceId: Long, bare: String?, variableId: Long?): HeldCredential {
        // A named variable wins, and [bare] is then ignored even when the variable cannot be read.
        if (variableId != null) {
            // A variable that is missing, out of reach or empty gives Unresolved, not Absent, so
            // the caller can name it.
            val value = variables.find(workspaceId, variableId)?.value?.takeIf(String::isNotEmpty)
                ?: return HeldCredential.Unresolved(variableId)
            return HeldCredential.Held(value)
        }
        // An empty bare value counts as none set.
        return bare?.takeIf(String::isNotEmpty)?.let { HeldCredential.Held(it) } ?: HeldCredential.Absent
    }

    /** The variable [variableId] names, for showing which one a setting reads; null when none. */
    fun describe(workspaceId: Long, variableId: Long?): HeldSecret? =
        variableId?.let { variables.find(workspaceId, it) }

    /**
     * The variable a setting is to read its credential through, checked: null when none is given
     * (the caller keeps [bare] as it is). A variable and a bare value together are refused, as is
     * a variable the workspace cannot use or one that is not of the secret kind.
     */
    fun bind(workspaceId: Long, variableId: Long?, bare: String?): Long? {
        if (variableId == null) return null
        // Any bare value given alongside a variable is refused, even an empty one.
        if (bare != null) throw SecretCredentialAmbiguousException()
        val held = variables.find(workspaceId, variableId) ?: throw SecretVariableNotFoundException(variableId)
        if (!held.sensitive) throw SecretVariableNotSecretException(variableId, held.name)
        return variableId
    }
}
