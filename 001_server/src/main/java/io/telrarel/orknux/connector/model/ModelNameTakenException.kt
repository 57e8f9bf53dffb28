package io.telrarel.orknux.connector.model

/** The provider already holds a model of this name. */
class ModelNameTakenException(val name: String, val provider: String) :
    RuntimeException("$provider already has a model called \"$name\".")
