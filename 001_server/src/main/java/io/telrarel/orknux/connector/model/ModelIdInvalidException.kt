package io.telrarel.orknux.connector.model

/** The provider's name for a model may not be blank. */
class ModelIdInvalidException(val modelId: String) :
    RuntimeException("\"$modelId\" is not a model the provider can be asked for: give the name its model list gives.")
