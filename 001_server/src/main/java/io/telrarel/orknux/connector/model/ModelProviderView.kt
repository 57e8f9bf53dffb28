package io.telrarel.orknux.connector.model

/** A provider as GraphQL's `ModelProvider` reads it: whether it holds a key, never the key. */
data class ModelProviderView(
    val id: Long,
    val workspaceId: Long,
    val name: String,
    val type: ProviderType,
    val endpoint: String,
    val chatApi: ChatApi?,
    val authMethod: ProviderAuthMethod,
    val secretSet: Boolean,
    val secretVariableId: Long?,
    val toolCap: Int?,
) {
    /**
     * The provider must already be saved, because the id is required. chatApi shows the effective
     * protocol, which is the type's first when none is set. A blank key counts as not set.
     */
    constructor(provider: ModelProvider) : this(
        id = requireNotNull(provider.id),
        workspaceId = provider.workspaceId,
        name = provider.name,
        type = provider.type,
        endpoint = provider.endpoint,
        chatApi = provider.api,
        authMethod = provider.authMethod,
        secretSet = !provider.secret.isNullOrBlank(),
        secretVariableId = provider.secretVariableId,
        toolCap = provider.toolCap,
    )
}
