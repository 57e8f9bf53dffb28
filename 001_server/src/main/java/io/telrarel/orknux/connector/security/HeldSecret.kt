// PLACEHOLDER until issue 5 merges
package io.telrarel.orknux.connector.security

/** A variable read as a secret. */
data class HeldSecret(
    val variableId: Long,
    val name: String,
    val catalog: String,
    val sensitive: Boolean,
    val value: String?,
)
