package io.telrarel.orknux.connector.model

/**
 * A provider to add, or the changes to one: on an update a null leaves the field as it is, and
 * an empty [secret] takes the key away.
 */
data class ModelProviderInput(
    val name: String? = null,
    val type: ProviderType? = null,
    val endpoint: String? = null,
    val chatApi: ChatApi? = null,
    val authMethod: ProviderAuthMethod? = null,
    val secret: String? = null,
    val secretVariableId: Long? = null,
    val toolCap: Int? = null,
)
