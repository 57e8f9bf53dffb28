package io.telrarel.orknux.server.model

import io.telrarel.orknux.server.graphql.Refusal

/** A model provider whose models are still in use cannot be removed; carries the affected models. */
class ModelProviderInUseException(val name: String, val models: List<String>) : RuntimeException(
    "$name cannot be removed while its models are in use: ${models.joinToString("; ")}",
), Refusal {
    /**
     * Models are exposed as a list rather than the semicolon-joined message text, so clients can
     * list them separately.
     */
    override val arguments: Map<String, Any>
        get() = mapOf("name" to name, "models" to models)
}
