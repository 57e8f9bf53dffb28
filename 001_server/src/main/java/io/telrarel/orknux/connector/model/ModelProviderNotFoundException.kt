package io.telrarel.orknux.connector.model

/** No model provider has this id. */
class ModelProviderNotFoundException(val id: Long) : RuntimeException("No model provider with id $id")
