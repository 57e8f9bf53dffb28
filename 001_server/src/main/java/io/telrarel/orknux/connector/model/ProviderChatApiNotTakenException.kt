package io.telrarel.orknux.connector.model

/** The provider's type does not speak this chat protocol. */
class ProviderChatApiNotTakenException(val type: ProviderType, val chatApi: ChatApi) :
    RuntimeException("A ${type.name} provider is not called through ${chatApi.name}" +
        (type.chatApis.takeIf { it.isNotEmpty() }?.let { ": it takes ${it.joinToString(" or ")}." } ?: "."))
