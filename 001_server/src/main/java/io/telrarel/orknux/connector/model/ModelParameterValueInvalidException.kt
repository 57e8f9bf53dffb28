package io.telrarel.orknux.connector.model

/** A model parameter was given a value it cannot take. */
class ModelParameterValueInvalidException(val parameter: String, val value: String) :
    RuntimeException("\"$value\" is not a value $parameter can take.")
