package io.telrarel.orknux.connector.model

/**
 * How a model's provider takes tools loaded in the middle of a conversation: whether it is offered
 * every tool in one request (no cap on tools), whether it joins loaded tools to the list it is
 * sent, and its type. [type] is null where no model is named.
 */
data class ToolLoading(
    val offersAll: Boolean,
    val joinsLoaded: Boolean,
    val type: ProviderType?,
)
