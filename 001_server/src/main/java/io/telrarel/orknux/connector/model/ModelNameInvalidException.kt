package io.telrarel.orknux.connector.model

/** A model needs a name of 1 to 255 characters. */
class ModelNameInvalidException(val name: String) :
    RuntimeException("\"$name\" cannot name a model: give it a name of 1 to 255 characters.")
