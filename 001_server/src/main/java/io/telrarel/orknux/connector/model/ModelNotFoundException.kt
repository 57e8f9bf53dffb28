package io.telrarel.orknux.connector.model

/** No model has this id. */
class ModelNotFoundException(val id: Long) : RuntimeException("No model with id $id")
