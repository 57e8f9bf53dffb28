package io.telrarel.orknux.connector.model

/** A model provider needs a name of 1 to 255 characters. */
class ModelProviderNameInvalidException(val name: String) :
    RuntimeException("\"$name\" cannot name a model provider: give it a name of 1 to 255 characters.")
