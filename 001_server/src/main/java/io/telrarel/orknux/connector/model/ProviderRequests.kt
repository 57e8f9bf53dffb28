package io.telrarel.orknux.connector.model

import java.net.URI
import java.net.http.HttpRequest

/**
 * The requests every call to a provider starts from: its address under the API's `/v1`, and its
 * key given the way the provider takes it.
 */
internal object ProviderRequests {

    /** Anthropic's API asks every request to say which version of it the caller speaks. */
    private const val ANTHROPIC_VERSION = "2023-06-01"

    /** The provider's address for [path] (which starts with a slash), under `/v1` once whether or not the endpoint ends in it. */
    fun uri(provider: ModelProvider, path: String): URI =
        URI.create(provider.endpoint.trim().trimEnd('/').removeSuffix("/v1") + "/v1" + path)

    /**
     * A request to [path] with the provider's key attached; callers add the method and body.
     */
    fun builder(provider: ModelProvider, path: String): HttpRequest.Builder {
        val builder = HttpRequest.newBuilder(uri(provider, path))
        // A null or blank secret adds no key header, whatever the auth method.
        val key = provider.secret?.takeIf { it.isNotBlank() }
        if (key != null) when (provider.authMethod) {
            ProviderAuthMethod.BEARER -> builder.header("Authorization", "Bearer $key")
            ProviderAuthMethod.API_KEY_HEADER -> builder.header("x-api-key", key)
            ProviderAuthMethod.NONE -> Unit
        }
        // Sent to every Anthropic provider, whatever its auth method and even without a key.
        if (provider.type == ProviderType.ANTHROPIC) builder.header("anthropic-version", ANTHROPIC_VERSION)
        return builder
    }
}
