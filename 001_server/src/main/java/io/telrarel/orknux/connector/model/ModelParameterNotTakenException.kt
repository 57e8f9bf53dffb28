package io.telrarel.orknux.connector.model

/** The model takes no parameter of this name. */
class ModelParameterNotTakenException(val parameter: String, val model: String) :
    RuntimeException("$model takes no parameter called \"$parameter\".")
