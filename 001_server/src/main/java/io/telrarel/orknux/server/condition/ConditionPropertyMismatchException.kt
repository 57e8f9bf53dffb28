package io.telrarel.orknux.server.condition

/** A condition check on a property its object does not have. */
class ConditionPropertyMismatchException : RuntimeException("That property is not on the condition's object")
