package io.telrarel.orknux.connector.model

/** How a provider is given its key: as a bearer token, in an `x-api-key` header, or not at all. */
enum class ProviderAuthMethod {
    BEARER,
    API_KEY_HEADER,
    /**
     * Sends no key even when the provider holds a secret.
     */
    NONE,
}
