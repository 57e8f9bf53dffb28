package io.telrarel.orknux.server.condition

/** A FUNCTION condition naming a function that does not answer true or false. */
class ConditionFunctionNotBooleanException : RuntimeException("A condition's function must answer true or false")
