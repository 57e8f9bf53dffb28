package io.telrarel.orknux.connector.model

/** A provider's cap on tools must let a request carry at least one. */
class ModelProviderToolCapInvalidException(val toolCap: Int) :
    RuntimeException("$toolCap is not a cap on tools: give 1 or more, or none to offer every tool.")
