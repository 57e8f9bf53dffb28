package io.telrarel.orknux.server.model

/** The result of probing a model provider's connection: reachable or not, plus a human-readable message. */
data class ModelProviderCheck(val connected: Boolean, val message: String)
