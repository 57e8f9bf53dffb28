package io.telrarel.orknux.connector.security

/**
 * A workspace variable as a secret's reference finds it: which one it is, whether it is of the
 * secret kind ([sensitive]) and its value in clear, which is null when none is set.
 */
data class HeldSecret(
    val variableId: Long,
    val name: String,
    val catalog: String,
    val sensitive: Boolean,
    val value: String?,
) {
    /** The value is left out, so a secret never reaches a log through this. */
    override fun toString(): String = "HeldSecret(variableId=$variableId, name=$name, catalog=$catalog, sensitive=$sensitive)"
}
