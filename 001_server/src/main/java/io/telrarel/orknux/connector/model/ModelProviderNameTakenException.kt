package io.telrarel.orknux.connector.model

/** The workspace already has a model provider of this name. */
class ModelProviderNameTakenException(val name: String) :
    RuntimeException("This workspace already has a model provider called \"$name\".")
