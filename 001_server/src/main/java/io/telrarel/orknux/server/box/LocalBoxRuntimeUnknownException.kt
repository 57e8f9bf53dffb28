package io.telrarel.orknux.server.box

import io.telrarel.orknux.server.graphql.Refusal

/** Thrown when the runtime is not one the local box has. */
class LocalBoxRuntimeUnknownException(
    val runtime: String,
) : RuntimeException("\"$runtime\" is not a runtime the local box has. Choose local or docker."), Refusal {
    /**
     * The unknown runtime is passed on as given under the key "runtime"; the message names local
     * and docker as the choices.
     */
    override val arguments: Map<String, String> get() = mapOf("runtime" to runtime)
}
