package io.telrarel.orknux.connector.model

/** Only image models take a negative prompt. */
class NegativePromptNotTakenException(val model: String) :
    RuntimeException(NegativePrompts.notTaken(model) + ".")
