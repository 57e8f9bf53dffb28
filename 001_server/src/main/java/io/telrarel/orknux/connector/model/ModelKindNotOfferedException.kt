package io.telrarel.orknux.connector.model

/** The provider's type holds no models of this kind. */
class ModelKindNotOfferedException(val provider: String, val type: ProviderType, val kind: ModelKind) :
    RuntimeException("$provider cannot hold a ${kind.name.lowercase()} model: a ${type.name} provider holds " +
        "${type.kinds.joinToString(" and ") { it.name.lowercase() }} models.")
