package io.telrarel.orknux.server.condition

/** A FUNCTION condition naming a function of another workspace. */
class ConditionFunctionElsewhereException : RuntimeException("That function is not in this workspace")
