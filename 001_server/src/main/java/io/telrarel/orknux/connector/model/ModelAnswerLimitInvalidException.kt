package io.telrarel.orknux.connector.model

/** A model's answer limit must be at least a minute. */
class ModelAnswerLimitInvalidException(val minutes: Int) :
    RuntimeException("$minutes minutes is not an answer limit: give 1 or more, or none for the installation's.")
