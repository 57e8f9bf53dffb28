package io.telrarel.orknux.server.action

/** An argument's value could not be passed to the function. */
class FunctionArgumentInvalidException(name: String, reason: String?) :
    RuntimeException("\"$name\" was not given a value this can pass to the function" + if (reason.isNullOrBlank()) "" else ": $reason")
