package io.telrarel.orknux.connector.model

/** Refuses a model of [kind] under [provider] when the provider's type holds no models of that kind. */
fun requireKindOffered(provider: ModelProvider, kind: ModelKind) {
    // Judged by the provider's type alone, so every provider of one type accepts the same kinds.
    if (kind !in provider.type.kinds) throw ModelKindNotOfferedException(provider.name, provider.type, kind)
}
